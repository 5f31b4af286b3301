package com.jalvetec.security.admin;

import com.jalvetec.util.OpCode;

/**
 * Interface "WsAdminOperator" manages the security activities' 
 * related operations.
 *
 */
public interface WsAdminOperator
{
    /**
     * Perform an operation using the security subsystem
     * @param opcode the opcode of the operation
     * @param data the data that will dispatched to the concerned handler for this opcode
     * @return the result from calling the handler of this opcode
     * @throws Exception if the operation fails
     */
    public Object doAdminOperation(OpCode opcode, Object data) throws Exception;
}
