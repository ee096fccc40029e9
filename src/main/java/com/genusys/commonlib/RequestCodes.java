package com.genusys.commonlib;

/**
 * Request codes of the permissions the app asks for.
 */
public class RequestCodes {
	public static final int READ_CONTACTS = 1;
}
