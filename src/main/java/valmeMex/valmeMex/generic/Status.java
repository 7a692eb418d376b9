/*
 * Two-valued result: fromBoolean maps true to Success and false to Failure, and isSuccess maps it
 * back.
 */
package valmeMex.valmeMex.generic;

public enum Status
{
    Success,
    Failure;

    public static Status fromBoolean(boolean b)
    {
        Status status = Failure;

        if (b)
        {
            status = Success;
        }

        return status;
    }

    public boolean isSuccess()
    {
        return this == Success;
    }
}
