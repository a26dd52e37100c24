/*
 * Supplies the work that Task.execute runs, given the task and its callback.
 */
package cn.m4399.common.controller.task;

public interface TaskAction<T> {
    void run(Task<T> task, TaskCallback<T> callback);
}
