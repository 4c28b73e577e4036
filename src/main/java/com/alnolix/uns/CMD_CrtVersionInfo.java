package com.alnolix.uns;

/**
 * Holder for a parsed device reply; the reply format is not known here, so it has no fields.
 */
public class CMD_CrtVersionInfo
{
}
