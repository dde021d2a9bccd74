/*
 * Encodes and decodes a batch of replicated SQL operations as one binary message: a BatchHeader
 * followed by a body that may be zlib-compressed. On the receiving side, Read loads the header and
 * the decompressed body into m_bData. Repeated GetNextOperation calls then walk that body through
 * m_nCurrentIndex and return one SqlData each until the header's operation count is reached. On
 * the sending side, AddOperation queues SqlData objects and keeps the header count in step. Write
 * serialises them in the same field order, stamps a CRC, optionally compresses the body and
 * prepends the header. m_nVersion decides whether each operation carries the extra DM id and flags
 * words.
 */
package com.pelvera.replicator.batch;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.utils.RplUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import xone.utils.Base64;
import xone.utils.StringUtils;

public class BatchOperations {

	/**
	 * Bit in the per-operation flags word (version 2 and later) that marks the int before it as a
	 * DM id rather than a plain record id.
	 */
	private static final int BOO_DMID = 1;

	/* Estructura:
	o	Header base: header
	o	Operaciones: según header
		-	Id de Registro
		-	Timestamp
		-	Tamaño de Sql
		-	Data Sql (Sql + PARAMS)
		-	Tamaño de OperId
		-	Operation Id
		-	PriorityMap
	*/
	private BatchHeader m_header;
	/**
	 * Operations queued by AddOperation for Write; the read path never fills this list.
	 */
	private List<SqlData> m_operations;	
	/**
	 * Operation body after Read, already decompressed; GetNextOperation parses it in place.
	 */
	byte[] m_bData;		
	private AppDescriptor appDescriptor;	
	private int m_nFillRetry;
	/**
	 * Number of operations parsed so far; compared with the header count to know when to stop.
	 */
	private int m_nCurrentOper;
	/**
	 * Byte offset in m_bData where the next operation starts; each GetNextOperation call opens a
	 * new stream here and advances it by every field it consumes.
	 */
	int m_nCurrentIndex;
	int m_nVersion;
	String m_strRowIdField;
	private LangModule m_langModule;
	/**
	 * Defaults to true; when false, the record id read from the body is not stored in the SqlData.
	 */
	private boolean m_bIsResponse;
	/**
	 * The _last* fields are set only while reading version 2+ operations and stay empty or -1
	 * until then.
	 */
	private String _lastOperID;
	private String _lastOperDMID;
	private int _lastID;
	private int _lastDMID;
	private boolean m_bPreparsedSqls;


	public BatchHeader getHeader() {
		return m_header;
	}

	public int getFillRetry() {
		return m_nFillRetry;
	}

	public void setFillRetry(int nRetry) {
		m_nFillRetry = nRetry;
	}

	public boolean getPreparsedSqls() {
		return m_bPreparsedSqls;
	}

	public void setPreparsedSqls(boolean val) {
		m_bPreparsedSqls = val;
	}

	public boolean getIsResponse() {
		return m_bIsResponse;
	}

	public void setIsResponse(boolean val) {
		m_bIsResponse = val;
	}

	public BatchOperations( int nVersion, String strRowIdField, LangModule langModule, AppDescriptor appDescriptor) {		
		this.appDescriptor = appDescriptor;
		m_langModule = langModule;
		m_header = new BatchHeader(m_langModule);
		m_operations = new ArrayList<SqlData>();
		m_bData = null;		
		m_nFillRetry = 0;
		m_nCurrentOper = 0;
		m_nCurrentIndex = 0;
		m_nVersion = nVersion;		
		m_strRowIdField = strRowIdField;
		m_bIsResponse = true;
		_lastOperID = "";
		_lastOperDMID = "";
		_lastID = -1;
		_lastDMID = -1;
	}

	/**
	 * Reads the header, then getTotalLen body bytes, and inflates them when the header names a
	 * compression. Returns false after closing the stream when the header cannot be read; any
	 * other failure is rethrown as a ReplicationException. The stream is closed on success too, so
	 * the caller cannot read anything after the batch from it.
	 */
	public boolean Read( LittleEndianDataInputStream dis) throws ReplicationException {
		try {			
			if (!m_header.Read(dis)) {
				if (dis != null)
					dis.close();
				return false;	
			}
			m_bData = new byte[m_header.getTotalLen()];
			// -1: sin compresión
			if ( m_header.getCompression() == -1 ) {				
				m_bData = new byte[m_header.getTotalLen()];			
				dis.read(m_bData,0,m_header.getTotalLen());				
			}
			else {
				dis.read(m_bData,0,m_header.getTotalLen());
				m_bData = Decompress(m_bData);			
			}
			if (dis != null)
				dis.close();
		}		
		catch (Exception ex) {
			ex.printStackTrace();
			throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, ex, 
					m_langModule.GetMessageText("Error command 160."));
		}
		return true;
	}
	
	/**
	 * Accepts only compression -1 (returned unchanged) and 0 (a zlib stream read through
	 * InflaterInputStream); any other value is rejected. Output is gathered up to 1024 bytes at a
	 * time until read returns nothing more.
	 */
	private byte[] Decompress(byte[] bCompressed) throws ReplicationException {

		byte[] bRet = null;

		try {

			// -1: sin compresión, 0: zip
			if (m_header.getCompression() == -1)
				return bCompressed;
			else if (m_header.getCompression() != 0)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR,
						m_langModule.GetMessageText("Error command 161."),
						m_langModule.GetMessageText("Error command 083."));
			
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();			
			ByteArrayInputStream inBuffer = new ByteArrayInputStream(bCompressed);
			InflaterInputStream zipStream = new InflaterInputStream(inBuffer);
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int available = zipStream.available();
					if (available > 1024)
						available = 1024;
					Arrays.fill(buffer, (byte)0);
					int readed = zipStream.read(buffer, 0, buffer.length);
					if (readed <= 0)
						break;
					outBuffer.write(buffer, 0, readed);
				}
				bRet = outBuffer.toByteArray();
			} catch (Exception e) {
				// An error while inflating is printed and not thrown, so this method then returns
				// null.
				e.printStackTrace();
			}
			finally {
				zipStream.close();			
				inBuffer.close();
				outBuffer.close();
			}
		} catch (Exception ex) {
			throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, ex, 
					m_langModule.GetMessageText("Error command 162."));
		}
		
		return bRet;
	}
	
	/**
	 * Returns null once getNumOpers operations have been returned. Each operation is laid out as:
	 * int record id; 21-byte timestamp ending in NUL; int SQL length, then the SQL plus NUL; int
	 * params length, then the params plus one byte; int oper-id length, then the oper id plus NUL;
	 * one priority byte; and, in version 2+, two ints (DM id, flags). Each length is checked
	 * against the bytes left, and each terminator byte must be zero. For example, a 10-byte SQL
	 * moves the index 4+21+4+11 = 40 bytes before the params length is read.
	 */
	public SqlData GetNextOperation() throws Exception {
		
		// Si no hay mas operaciones cortamos por acá
		if (m_nCurrentOper >= m_header.getNumOpers())
			return null;
		
		try {

			// Only m_nCurrentIndex links one call to the next, so it must advance in step with
			// every read below; otherwise the next call starts in the middle of a field.
			ByteArrayInputStream inStream = new ByteArrayInputStream(m_bData, m_nCurrentIndex, m_bData.length - m_nCurrentIndex);
			LittleEndianDataInputStream dis = new LittleEndianDataInputStream(inStream);
			int nRecordID = dis.readInt();	
			m_nCurrentIndex += 4;
			
			// Leemos el timestamp
			if (m_nCurrentIndex + 20 >  m_bData.length)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 168."));
			

			byte[] bFecha =  new byte[21];
			dis.read(bFecha,0,21);
			if (bFecha[20] != 0)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 169."));
			
			SqlData sqlData = null;
			sqlData = new SqlData(m_strRowIdField);
			
			String strFechaRegistro =  StringUtils.ReadFromBytes(bFecha) ;
			sqlData.setTimestamp(strFechaRegistro);
			m_nCurrentIndex += 21;
			
			if (m_bIsResponse) {
				sqlData.setRecordId(nRecordID);
			}	
				
			// Leemos el tamaño de la Sql
			if (m_nCurrentIndex + 4 >  m_bData.length)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 170."));
			

			int nSqlLen = dis.readInt();
			m_nCurrentIndex+=4;
			
			// Leemos la Sql
			if (nSqlLen < 0 || nSqlLen > m_bData.length - m_nCurrentIndex)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 171."));
			
			byte[] bSql= new byte[nSqlLen+1];
			dis.read(bSql,0,nSqlLen+1);
			if (bSql[nSqlLen] != 0)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 172."));
			
			// The SQL is decoded with the application charset, the same one Write uses to encode
			// it.
			String strSql = new String(bSql, appDescriptor.getCharset());

			// In preparsed mode the field holds the Base64 form of the serialised parser rather
			// than SQL text, so reader and writer must use the same setting.
			if (m_bPreparsedSqls) {
				sqlData.getParser().Deserialize(Base64.decode(strSql));				
			}					
			else {
				sqlData.ParseSqlString(strSql);
			}
			// A parse that leaves the SQL type at -1 is treated as a syntax error.
			if (-1 ==sqlData.getSqlType())
				throw new ReplicationException(ReplicationErrorCodes.RPLR_SYNTAX_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 173."));
			
			m_nCurrentIndex+=(nSqlLen+1);
			
			if ((m_nCurrentIndex + 4) > m_bData.length)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 174."));
			
			int nSqlParamsLen = dis.readInt();
			m_nCurrentIndex+=4;
			
			if (nSqlParamsLen < 0 || nSqlParamsLen > m_bData.length - m_nCurrentIndex)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 175."));		
										
			
			// The params buffer includes one trailing byte, matching the extra zero Write puts
			// after the params.
			byte[] bListBinParams  = new byte[nSqlParamsLen+1];
			dis.read(bListBinParams,0,nSqlParamsLen+1);
			
			if (!ListBinParam.Deserialize(bListBinParams, sqlData.getMappings()))
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 176."));		

			m_nCurrentIndex+=(nSqlParamsLen+1);
			
			if ((m_nCurrentIndex + 4) > m_bData.length)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 177."));
						
			int nLenOperId = dis.readInt();
			m_nCurrentIndex+=4;

			// Leemos la OperId
			if (nLenOperId < 0 || nLenOperId > m_bData.length - m_nCurrentIndex)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 178."));		

			
			byte[] bOperId = new byte[nLenOperId+1];

			dis.read(bOperId,0,nLenOperId+1);
			
			if (bOperId[nLenOperId] != 0)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 179."));

			sqlData.setOperId(StringUtils.ReadFromBytes(bOperId));

			m_nCurrentIndex+=(nLenOperId+1);
			
			if ((m_nCurrentIndex+1) > m_bData.length)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
						"Error getting next operation.",
						m_langModule.GetMessageText("Error command 180."));
						
			// readByte is signed, so priority bytes above 127 come back negative.
			int nPriority = dis.readByte() ;
			sqlData.setPriorityMap(nPriority);
			m_nCurrentIndex+=1;

			if (m_nVersion > 1) {
				if ((m_nCurrentIndex + 8) > m_bData.length)
					throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR,
							"Error getting next operation.",
							m_langModule.GetMessageText("Error command 181."));				
				
				
				
				// nRecordID is reused for the DM id word. When the flag bit is set, the DM id goes
				// to setDmIdPr, and the last DM id kept is the SqlData's own record id. Otherwise,
				// the record id and oper id are kept as the last plain id.
				nRecordID = dis.readInt();
				if ((dis.readInt() & BOO_DMID) != 0) {
					sqlData.setIsDmId(true);
					sqlData.setDmIdPr(nRecordID);
					nRecordID = sqlData.getRecordId();
					_lastDMID = nRecordID;
					_lastOperDMID = sqlData.getOperId();
				}
				else {
					_lastID = sqlData.getRecordId();
					_lastOperID = sqlData.getOperId();
				}
				
				m_nCurrentIndex+=8;
			}
			m_nCurrentOper++;
			
			return sqlData;
			
		}
		catch (ReplicationException rplEx) {
			throw rplEx;
		}
		catch (Exception ex) {
			throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, ex, 
					m_langModule.GetMessageText("Error command 165."));
		}
	}
		
	
	
	private AppDescriptor getAppDescriptor() {
		return appDescriptor;
	}
	
	/**
	 * Serialises the queued operations in the layout GetNextOperation reads, then returns header
	 * plus body. The CRC covers the uncompressed body. TotalLen is set after compression, so it is
	 * the length actually sent, which Read uses to size its buffer. PackCompression runs after the
	 * fallback to -1, so the packed flags match the body.
	 */
	public byte[] Write() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(os);
		
		try {
			// por cada elemento del arraylist de operaciones, generamos una nueva operacion en la respuesta		
			for (int i=0; i< m_operations.size(); i++) {
				SqlData sqlData = m_operations.get(i);			
				String strSql = "";
				
				if (m_bPreparsedSqls) {
					strSql = Base64.encodeBytes(sqlData.getParser().Serialize());					
				}
				else {
					strSql = sqlData.RegenerateSql();
				}
				dos.writeInt( sqlData.getRecordId());		
				
				String strTS = sqlData.getTimestamp();
				// An empty timestamp is replaced by the current time in
				// RplUtils.DATE_FORMAT_SPAIN.
				if (StringUtils.IsEmptyString(strTS))
					strTS = RplUtils.DATE_FORMAT_SPAIN.format(Calendar.getInstance().getTime());
				
				// Escribimos el timestamp
				dos.write(strTS.getBytes());
				
				// Le agregamos padding para completar 20 chars + \0 de terminacion = 21 chars
				for ( int j=0; j  < (20 - strTS.getBytes().length); j++)
					dos.write(0x20);

				// Example: a 19-byte timestamp gets one space and then this zero, giving 21 bytes
				// in all.
				dos.writeByte(0);
				
				byte[] bSql = strSql.getBytes( appDescriptor.getCharset());
					
				// Escribimos el tamaño de la Sql
				dos.writeInt(bSql.length);
				
				// Escribimos la Sql
				dos.write(bSql);
				
				dos.writeByte(0);
				
				byte[] bParams = ListBinParam.Serialize(sqlData.getMappings());
	
				// Escribimos el tamaño de la lista de parametros
				dos.writeInt(bParams.length);
				
				// Escribimos la lista de parametros
				dos.write(bParams);
				
				// Extra zero after the params, covered by the reader's nSqlParamsLen+1.
				dos.write(0);
				
				// The oper id is encoded with the platform default charset, unlike the SQL.
				byte[] bOperId = (sqlData.getOperId().getBytes());
	
				dos.writeInt(bOperId.length);
				dos.write(bOperId);
				dos.write(0);
	
				// Version 1 sends the priority offset by 10; version 2+ sends the raw value.
				if (m_nVersion < 2)
					dos.write((byte)(sqlData.getPriorityMap() + 10));
				else					
					dos.write((byte)sqlData.getPriorityMap());
					
				if (m_nVersion >= 2) {					
					dos.writeInt(sqlData.getDmIdPr());
					dos.writeInt(sqlData.getIsDmId() ? 1: 0);
				}						
			}	
			
			
			RplCRC crc = new RplCRC();
			byte[] bOperations = os.toByteArray();
			
			long lCrc = crc.getCrc(bOperations);

			m_header.setCrc32((int) lCrc);

			// -1: sin compresión
			if (m_header.getCompression() != -1) {
				byte[] bCompressed = Compress(bOperations);
				if (bCompressed != null)
					bOperations = bCompressed;
				else
					// Something bad happened doing the compression, we send uncompressed !!
					m_header.setCompression(-1);
			}
			// Seteamos el largo total
			m_header.setTotalLen(bOperations.length);

			// Seteamos el byte de flags
			m_header.PackCompression();
			
			ByteArrayOutputStream osEncoded = new ByteArrayOutputStream();
			LittleEndianDataOutputStream dosEncoded = new LittleEndianDataOutputStream(osEncoded);

			// Escribimos la cabecera de la respuesta
			m_header.Write(dosEncoded);
			
			// Escribimos las operaciones una vez que generamos la cabecera
			dosEncoded.write(bOperations);
				
			return osEncoded.toByteArray();
		}	
		catch (ReplicationException rplEx) {
			throw rplEx;
		}
		catch (Exception ex) {
			throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, ex, 
					m_langModule.GetMessageText("Error command 182."));
		}				
	}

	/**
	 * Deflates the whole body into a zlib stream; finish writes the trailer before the bytes are
	 * taken. IO errors propagate to Write's handler.
	 */
	private byte[] Compress(byte[] bOperations) throws IOException {

		byte[] bRet = null;
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream zipOutputStream = null;

		try {
			baos = new ByteArrayOutputStream();
			zipOutputStream = new DeflaterOutputStream(baos);
			zipOutputStream.write(bOperations, 0, bOperations.length);
			zipOutputStream.flush();
			zipOutputStream.finish();
			bRet = baos.toByteArray();
		} finally {
			Utils.closeSafely(baos, zipOutputStream);
		}

		return bRet;
	}
	
	/**
	 * Keeps the header count equal to the queue size, so the header Write sends matches the
	 * operations it writes.
	 */
	public void AddOperation( SqlData sqlData) {
		m_operations.add(sqlData);
		m_header.setNumOpers(m_operations.size());		
	}


	public int getCurrentOper() {		
		return m_nCurrentOper;
	}

	public int getLastID() {
		return _lastID;
	}

	public int getLastDMID() {
		return _lastDMID;
	}

	public String getLastOperID() {
		return _lastOperID;
	}

	public String getLastOperDMID() {
		return _lastOperDMID;
	}

}
