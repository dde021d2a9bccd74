package com.pelvera.replicator.protocol;

class CommandData {
	int m_nCmdCode;		// CmdCode
	int m_nCmdStatus;
	int m_nTextCmds;		// Number of text commands
	int m_nBinCmds;		// Number of bin commands
	int m_dwDataSize;
	/**
	 * The counters start at zero, and Java zero-fills this 16-byte logon buffer.
	 */
	final byte[] m_logon = new byte[16];

	CommandData() {
		m_nCmdCode = 0;
		m_nCmdStatus = 0;
		m_nTextCmds = 0;
		m_nBinCmds = 0;
		m_dwDataSize = 0;
	}

}
