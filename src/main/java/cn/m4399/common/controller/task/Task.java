package cn.m4399.common.controller.task;

/**
 * A unit of work: subclasses set the action, and execute runs it with this task and the callback.
 */
public class Task<T> {
    protected TaskAction<T> action;
    private final TaskCallback<T> callback;

    public Task(TaskCallback<T> callback) {
        this.callback = callback;
    }

    /**
     * A subclass must set action first, or this throws NullPointerException.
     */
    public void execute() {
        action.run(this, callback);
    }
}
