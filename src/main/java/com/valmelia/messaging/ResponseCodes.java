/*
 * Constants for building responses. English reason phrases for the HTTP status codes in use come
 * from HttpCore's catalog. A table maps numeric error codes to messages and is locked once filled.
 */
package com.valmelia.messaging;

import java.util.Locale;

import com.valmelia.mip.message.LockableSparseArray;

import org.apache.http.HttpStatus;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * HTTP defined and message reason and error codes as Strings.
 */
public final class ResponseCodes
{
	/**
	 * Each phrase is looked up once, when the class loads.
	 */
	public static final String OK_REASON = EnglishReasonPhraseCatalog.INSTANCE.getReason(HttpStatus.SC_OK,
		Locale.ENGLISH);
	public static final String NOT_FOUND_REASON = EnglishReasonPhraseCatalog.INSTANCE.getReason(
		HttpStatus.SC_NOT_FOUND, Locale.ENGLISH);
	public static final String METHOD_NOT_ALLOWED_REASON = EnglishReasonPhraseCatalog.INSTANCE.getReason(
		HttpStatus.SC_METHOD_NOT_ALLOWED, Locale.ENGLISH);

	public static final String SERVICE_UNAVAILABLE_REASON = EnglishReasonPhraseCatalog.INSTANCE.getReason(
		HttpStatus.SC_SERVICE_UNAVAILABLE, Locale.ENGLISH);

	/**
	 * The reference is final, but the contents are filled in the static block below and then
	 * locked.
	 */
	public static final LockableSparseArray<String> ERRORS;

	static
	{
		// Codes are appended in ascending order, which is the cheap case for SparseArray append. A
		// key out of order still works but costs an insert.
		ERRORS = new LockableSparseArray<String>();
		ERRORS.append(150000, "Success");
		ERRORS.append(150001, "Unknown error");
		ERRORS.append(170000, "Timeout");
		ERRORS.append(170001, "Head unit not connected");
		ERRORS.append(172000, "Invalid request URL");
		ERRORS.append(172001, "Invalid request method");
		ERRORS.append(172002, "Invalid request parameters");
		ERRORS.append(172003, "Invalid request content type");
		ERRORS.append(172004, "Invalid request content");
		ERRORS.append(173000, "MEHA not installed");
		ERRORS.append(173001, "Invalid MEHA name");
		ERRORS.append(173002, "Communication failure with MEHA");
		ERRORS.append(173003, "MEHA not bound");

		// Allow no further updates
		ERRORS.locked = true;
	}
}
