/*
 * Bundles an error number, a request ID and a varbind list, exactly as they are given to the
 * constructor.
 */
package com.jalvetec.net.snmp;

import java.util.Vector;

public class DSError
{
    Vector<?> varBinds = null;
    int errorNumber;
    int reqID;

    public DSError(
        int errorNumber, int reqID, Vector<?> varBinds)
    {   this.varBinds = varBinds;
        this.reqID = reqID;
        this.errorNumber = errorNumber;
    }
}
