package de.cydaria.bioinf.sirius.utils.resources;

/**
 * Thrown to indicate that a resource is not correctly configured.
 */

public class InvalidResourceConfigurationException extends Exception
{

    public InvalidResourceConfigurationException(String _str)
    {
        super(_str);
    }

    /**
     * Keeps the underlying exception as the cause, so the original failure stays visible in the
     * stack trace.
     */
    public InvalidResourceConfigurationException(String _str, Exception _e)
    {
        super(_str, _e);
    }


}
