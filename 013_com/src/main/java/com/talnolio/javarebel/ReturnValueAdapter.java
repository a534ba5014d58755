package com.talnolio.javarebel;

public class ReturnValueAdapter extends ValueAdapter
{
    private final ValueSource delegate;

    protected ReturnValueAdapter(ValueSource source)
    {
        super(source);
        this.delegate = source;
    }

    /**
     * Returns the held value.
     * @return the held value.
     */
    protected Object getValue() {
        // Returns the inherited value field; delegate is not consulted here.
        return this.value;
    }

}
