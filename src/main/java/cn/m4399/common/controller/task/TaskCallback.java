package cn.m4399.common.controller.task;

/**
 * Handed to a task by its caller; the SDK's tasks report through the ValidateListener instead.
 */
public interface TaskCallback<T> {
}
