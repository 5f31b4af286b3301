/*
 * Defines the administration operations as shared static OpCode constants and sorts them into
 * OpCodeGroup sets that other code reads directly. The field initializers create every opcode and
 * group object first. The static block then fills each group and registers four of them in
 * opcodeGroups. One OpCode object can belong to several groups, so a group holds shared references
 * rather than separate copies.
 */
package com.jalvetec.security.admin;

import com.jalvetec.util.OpCode;
import com.jalvetec.util.OpCodeGroup;

import java.util.Vector;

/**
 * <p>Title: OpCodes Definition Class</p>
 *
 * <p>Description: Define the OpCodes and Group Codes used for administration</p>
 * 
 */
public class WsAdminOpcodes
{
    public static OpCode OPCODE_ADD_USER         = new OpCode("Add User");
    public static OpCode OPCODE_REMOVE_USER      = new OpCode("Remove User");
    public static OpCode OPCODE_UPDATE_USER      = new OpCode("Update User");
    public static OpCode OPCODE_GET_USER         = new OpCode("Get User");
    
    public static OpCode OPCODE_ADD_PROFILE      = new OpCode("Add Profile");
    public static OpCode OPCODE_REMOVE_PROFILE   = new OpCode("Remove Profile");
    public static OpCode OPCODE_UPDATE_PROFILE   = new OpCode("Update Profile");
    public static OpCode OPCODE_GET_PROFILE      = new OpCode("Get Profile");
    
    public static OpCode OPCODE_GET_USER_LOGGED  = new OpCode("Get User Logged");
    public static OpCode OPCODE_FORCE_LOGOUT     = new OpCode("Force Logout");
    
    public static OpCode OPCODE_GET_OPCODES      = new OpCode("Get OpCodes");
    public static OpCode OPCODE_ADD_OPCODE       = new OpCode("Add OpCode");
    public static OpCode OPCODE_ADD_OPCODES      = new OpCode("Add OpCodes");
    
    /**
     * This opcode's label is "System Administration", the same text as the name of
     * systemAdminGroup. It is the only opcode that the static block adds to that group.
     */
    public static OpCode OPCODE_SET_CONFIG       = new OpCode("System Administration");
    public static OpCode OPCODE_CHANGE_PASSWORD  = new OpCode("Change Password");
    
    public static OpCode OPCODE_UPDATE_LICENSE   = new OpCode("Update License");
    public static OpCode OPCODE_GET_AUDIT_TRAIL  = new OpCode("Get Audit Trail");
    
    public static OpCode OPCODE_ADD_VIEW         = new OpCode("Add View");
    public static OpCode OPCODE_REMOVE_VIEW      = new OpCode("Remove View");
    public static OpCode OPCODE_UPDATE_VIEW      = new OpCode("Update View");
    public static OpCode OPCODE_GET_VIEW         = new OpCode("Get View");
    
    public static OpCodeGroup systemAdminGroup     = new OpCodeGroup("System Administration", null, true);
    public static OpCodeGroup usersManageGroup     = new OpCodeGroup("Users Management", null, true);
    public static OpCodeGroup profilesManageGroup  = new OpCodeGroup("Profiles Management", null, true);
    public static OpCodeGroup viewsManageGroup     = new OpCodeGroup("Views Management", null, true);

    /**
     * Holds only the four groups registered at the end of the static block. adminOpCodesGroup is
     * filled separately and is never added to this Vector.
     */
    public static Vector<OpCodeGroup> opcodeGroups = new Vector<>();
    
    public static OpCodeGroup  adminOpCodesGroup    = new OpCodeGroup("Administration Operations", null, true);
    
    /**
     * Static initializers run in source order, so this block must stay after every field it uses.
     * Otherwise the groups would not exist yet when it adds to them. It runs once, when the class
     * is first loaded.
     */
    static
    {
        adminOpCodesGroup.add(OPCODE_GET_USER);
        adminOpCodesGroup.add(OPCODE_GET_USER_LOGGED);
        adminOpCodesGroup.add(OPCODE_ADD_USER);
        adminOpCodesGroup.add(OPCODE_REMOVE_USER);
        adminOpCodesGroup.add(OPCODE_UPDATE_USER);
        adminOpCodesGroup.add(OPCODE_FORCE_LOGOUT);

        adminOpCodesGroup.add(OPCODE_GET_PROFILE);
        adminOpCodesGroup.add(OPCODE_ADD_PROFILE);
        adminOpCodesGroup.add(OPCODE_REMOVE_PROFILE);
        adminOpCodesGroup.add(OPCODE_UPDATE_PROFILE);
        
        adminOpCodesGroup.add(OPCODE_GET_OPCODES);
        
        adminOpCodesGroup.add(OPCODE_SET_CONFIG);
        adminOpCodesGroup.add(OPCODE_CHANGE_PASSWORD);
        
        adminOpCodesGroup.add(OPCODE_GET_AUDIT_TRAIL);
        
        // The per-area groups reuse the opcode objects already placed in adminOpCodesGroup. For
        // example, OPCODE_GET_USER ends up in both adminOpCodesGroup and usersManageGroup.
        systemAdminGroup.add(OPCODE_SET_CONFIG);
        usersManageGroup.add(OPCODE_GET_USER);
        usersManageGroup.add(OPCODE_ADD_USER);
        usersManageGroup.add(OPCODE_REMOVE_USER);
        usersManageGroup.add(OPCODE_UPDATE_USER);
        usersManageGroup.add(OPCODE_FORCE_LOGOUT);
        usersManageGroup.add(OPCODE_CHANGE_PASSWORD);

        profilesManageGroup.add(OPCODE_GET_PROFILE);
        profilesManageGroup.add(OPCODE_ADD_PROFILE);
        profilesManageGroup.add(OPCODE_REMOVE_PROFILE);
        profilesManageGroup.add(OPCODE_UPDATE_PROFILE);
        profilesManageGroup.add(OPCODE_GET_OPCODES);
        
        // The view opcodes are added only here and never to adminOpCodesGroup.
        viewsManageGroup.add(OPCODE_ADD_VIEW);
        viewsManageGroup.add(OPCODE_REMOVE_VIEW);
        viewsManageGroup.add(OPCODE_UPDATE_VIEW);
        viewsManageGroup.add(OPCODE_GET_VIEW);
        
        // The add order fixes the iteration order of opcodeGroups: system, users, profiles, then
        // views.
        opcodeGroups.add(systemAdminGroup);
        opcodeGroups.add(usersManageGroup);
        opcodeGroups.add(profilesManageGroup);
        opcodeGroups.add(viewsManageGroup);
    }
}
