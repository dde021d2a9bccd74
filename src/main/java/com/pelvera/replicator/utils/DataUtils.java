/*
 * Null-tolerant readers for ResultSet columns: each one reads a field by name and returns a
 * default, 0 or an empty string, when the read fails instead of throwing.
 */
package com.pelvera.replicator.utils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import xone.utils.StringUtils;

public class DataUtils
{
	public static long RsReadLong(ResultSet rs, String szFieldName)
	{
		try
		{
			return rs.getInt(szFieldName);
		}
		catch (SQLException ex)
		{
			return 0l;
		}
	}

	public static int RsReadInt(ResultSet rs, String szFieldName)
	{
		try
		{
			return rs.getInt(szFieldName);
		}
		catch (SQLException ex)
		{
			return 0;
		}
	}

	public static String RsReadString(ResultSet rs, String szFieldName)
	{
		try
		{
			return StringUtils.SafeToString(rs.getString(szFieldName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached only after the exception above has been printed.
		return "";
	}

}
