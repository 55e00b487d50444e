package com.me.opmanager.extranet.utils.common;

/**
 * Thrown when a licence file is not valid for this installation.
 */
public class InvalidLicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message)
    {
        super(message);
    }
}
