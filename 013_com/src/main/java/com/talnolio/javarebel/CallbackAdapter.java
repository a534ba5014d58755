package com.talnolio.javarebel;

/**
 * Wraps a {@link TaskOwner} and adapts it to a {@link Task}.
 */
class CallbackAdapter implements Task
{
    private final TaskOwner owner;

    CallbackAdapter(TaskOwner owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        // Running the task only calls onDone on the wrapped owner.
        this.owner.onDone();
    }
}
