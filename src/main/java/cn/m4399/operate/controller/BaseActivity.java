package cn.m4399.operate.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.common.utils.NetworkUtils;
import cn.m4399.common.utils.ResourceHelper;
import cn.m4399.common.controller.FragmentController;
import cn.m4399.common.controller.Schema;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.operate.OperateCenter;

import java.util.List;

/**
 * <code>BaseActivity</code> is the host activity of <code>BaseFragment</code>,
 * all operations between {@link cn.m4399.common.controller.fragment.BaseFragment}s
 * are dispatched and performed here.
 */
public abstract class BaseActivity extends FragmentActivity implements FragmentController {
    /** The layout id of content to show fragments. */
    private static int containerId;

    /** <code>true</code> means fragment transactions can't be performed now. */
    private boolean stateSaved;

    /**
     * Fragment kept instead of performing a transaction when
     * {@link #stateSaved} is <code>true</code>.
     */
    private BaseFragment pendingFragment;

    /** Transaction flags of {@link #pendingFragment}. */
    private int pendingFlags;

    /** Current fragment presented by FragmentManager. */
    private BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view must exist before the container id is looked up and any fragment is shown into
        // it.
        super.onCreate(savedInstanceState);
        setupView();
        // Bind the requested orientation of BaseActivity.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // Find the layout id of content to show fragments.
        containerId = ResourceHelper.getId("fragment_container");

        // When offline the network error fragment replaces whatever the intent asked for, so the
        // requested schema is ignored.
        BaseFragment fragment;
        if (!NetworkUtils.isNetworkAvailable()) {
            fragment = createFragment(new FragmentSchema(FragmentSchema.FRAGMENT_NETWORK_ERROR));
        } else {
            fragment = createFragment(getSchemaFromIntent());
        }
        // Every fragment gets the launching intent's extras, including the "schema" entry the
        // fragments read back in readArguments.
        fragment.setArguments(getIntent().getExtras());
        // Flags 0: no back stack clearing, no back stack entry, no transition.
        showFragment(fragment, 0);
    }

    @Override
    protected void onResumeFragments() {
        // Super call MUST be here!
        super.onResumeFragments();
    }

    /**
     * Get {@link cn.m4399.common.controller.Schema} from the Intent, which
     * tells the fragment to be created.
     *
     * @return The schema value
     *
     * @see cn.m4399.common.controller.Schema
     */
    private Schema getSchemaFromIntent() {
        return (Schema) getIntent().getSerializableExtra("schema");
    }

    /**
     * Execute a fragment transaction depending on {@link #stateSaved} of
     * Activity and flags of this call.
     */
    @Override
    public void showFragment(BaseFragment fragment, int flags /* bit-flag */) {
        // Keep the fragment as the current one; it waits as the pending one
        // when no transaction can be performed.
        currentFragment = fragment;
        // A null fragment or a saved state only records the request; nothing in this class replays
        // it later.
        if (fragment == null || stateSaved) {
            pendingFragment = fragment;
            pendingFlags = flags;
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up before the replace so the new fragment can remember the one it covers, which
        // NetworkErrorFragment uses to retry.
        BaseFragment visibleFragment = (BaseFragment) findVisibleFragment();
        if (visibleFragment != null) {
            fragment.setParentFragment(visibleFragment);
        }
        if (hasFlagClearBackStack(flags)) {
            // popBackStack is asynchronous, so the count does not drop during the loop and one pop
            // is queued per entry present at the start.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        }

        // Start a transaction showing the fragment in the container.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(
                hasFlagTransition(flags) ?
                        FragmentTransaction.TRANSIT_FRAGMENT_OPEN :
                        FragmentTransaction.TRANSIT_NONE
        );

        // Give the fragment this activity as its controller.
        fragment.setController(this);
        // The controller must be set before the commit so the fragment can call back as soon as it
        // is created.
        transaction.replace(containerId, fragment);

        if (hasFlagAddToBackStack(flags)) {
            // The current time only serves as a unique entry name; nothing looks entries up by it.
            transaction.addToBackStack(String.valueOf(System.currentTimeMillis()));
        }
        try {
            // Allowing state loss avoids the exception a plain commit throws after
            // onSaveInstanceState; any other failure closes the activity.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void dismiss() {
        finish();
        // The references are cleared after finish so no later showFragment or back press acts on a
        // stale fragment.
        pendingFragment = null;
        currentFragment = null;
    }

    /**
     * Dispatch the cancel event to top <code>BaseFragment</code>, then pop the
     * back stack or finish itself.
     */
    @Override
    public void onBackPressed() {
        // The visible fragment decides, since currentFragment may name one that an earlier pop
        // removed; currentFragment stands in only while none is visible. Non-cancelable fragments
        // swallow the back press entirely.
        BaseFragment fragment = (BaseFragment) findVisibleFragment();
        if ((fragment != null ? fragment : currentFragment).isCancelable()) {
            if (fragment != null) {
                // The visible fragment hears the cancel before it is popped, so it can still
                // report to the listener.
                fragment.onUserCancel();
            }

            FragmentManager manager = getSupportFragmentManager();

            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                finish();
            }
        }

    }

    /**
     * Find current showing fragment.
     *
     * @return Current showing fragment.
     */
    private Fragment findVisibleFragment() {
        // getFragments may return null or contain null slots left by removed fragments, hence both
        // checks.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Whether a flag is set to clear all entries of back stack just before a
     * fragment transaction.
     *
     * @param flags Bit flags
     *
     * @return <code>true</code>, or <code>false</code>
     */
    private boolean hasFlagClearBackStack(int flags) {
        // Bit 1 clears the back stack; for example flags 3 clears it and adds a new entry.
        return (flags & 1) > 0;
    }

    /**
     * Whether a flag is set to add current presenting fragment into back stack.
     *
     * @param flags Bit flags.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    private boolean hasFlagAddToBackStack(int flags) {
        // Bit 2 adds the transaction to the back stack so back returns to the previous fragment.
        return (flags & 2) > 0;
    }

    /**
     * Whether a flag is set to apply the transition animation while
     * switching <code>fragments</code>.
     *
     * @param flags Bit flags.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    private boolean hasFlagTransition(int flags) {
        // Bit 4 selects the open transition; without it no animation is used.
        return (flags & 4) > 0;
    }

    /**
     * Initialize sub-views of current activity.
     */
    protected abstract void setupView();

    /**
     * Create fragment using factory.
     *
     * @param mode The schema of fragment to create.
     *
     * @return An fragment ready to show.
     *
     * @see cn.m4399.common.controller.fragment.BaseFragment
     */
    protected abstract BaseFragment createFragment(Schema mode);
}
