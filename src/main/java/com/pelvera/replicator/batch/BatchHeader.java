package com.pelvera.replicator.batch;

import com.jaltemex.common.LittleEndianDataInputStream;

/**
 * The header is 20 bytes: five little-endian ints in the order numOpers, totalLen, options, crc32,
 * reserved.
 */
public class BatchHeader {

	public static class BatchCompression 
	{
		public static final int BATCH_IS_NOT_COMPRESSED = 0;
		public static final int BATCH_IS_COMPRESSED = 1;		
	} 
	
	public static class BatchCompressionType
	{
		public static final int BHO_COMPRESSION_NONE = -1;
		public static final int BHO_COMPRESSION_ZIP = 0;
		public static final int BHO_COMPRESSION_RESERVED_1 = 1;
		public static final int BHO_COMPRESSION_RESERVED_2 = 2;
		public static final int BHO_COMPRESSION_RESERVED_3 = 3;
	}
	
	private static final int BHO_COMPRESSION = 1;
	private static final int BHO_FULL_DUPLEX = 8;

	public static final int Size = 20;
	
	private LangModule m_langModule;
	
	private int m_compression;
	private int m_nNumOpers;
	private int m_nTotalLen;
	private int m_nOptions;
	private int m_nCrc32;
	private int m_nReserved;

	/**
	 * Options bit 0 marks the batch as compressed, and bits 1 and 2 hold the type. For example,
	 * options 5 gives type (5>>1)&3 = 2, while options 4 gives -1 because bit 0 is clear.
	 */
	private void UnpackCompression()
	{
	    int nComp;
	    
	    nComp = (m_nOptions >> 1) & 0x00000003;
	    
	    /* Cuando BHO_COMPRESSION es 0 se indica que no es un lote 
	     * comprimido y además el modo de compresión se pone a -1.
	     */
	    if ((m_nOptions & BatchHeader.BHO_COMPRESSION) != 0)
	    {
	    	/* El lote viene comprimido, así que pongo el tipo de compresión
	    	   para indicar cual se usó. Hay ZIP y 3 modos reservados para
	    	   posibles futuros algoritmos. Lo valido y en caso contrario
	    	   pongo -1.
	    	 */
	        if ((nComp != BatchHeader.BatchCompressionType.BHO_COMPRESSION_ZIP) &&
	            (nComp != BatchHeader.BatchCompressionType.BHO_COMPRESSION_RESERVED_1) &&
	            (nComp != BatchHeader.BatchCompressionType.BHO_COMPRESSION_RESERVED_2) &&
	            (nComp != BatchHeader.BatchCompressionType.BHO_COMPRESSION_RESERVED_3))
	        {            
	            m_compression = -1;
	        }
	        else
	            m_compression = (nComp);
	    }
	    else
	        m_compression = -1;
	} 

	/**
	 * A value of -1 clears only bit 0 and leaves bits 1 and 2 as they were. ZIP sets bit 0, and
	 * its type value of 0 adds nothing. Any other value leaves the options unchanged.
	 */
	public void PackCompression()
	{
	    switch (m_compression)
	    {
	        case -1:
	            /* Cuando no se usa se indica un valor nulo en BHO_COMPRESSION
	             * y se pone el tipo -1. */
	            m_nOptions = m_nOptions & ~BatchHeader.BHO_COMPRESSION;
	        	break;
	        case BatchHeader.BatchCompressionType.BHO_COMPRESSION_ZIP:
	            /* Pongo a 1 BHO_COMPRESSION para indicar que viene
	             * comprimido  y luego el tipo correspondiente a ZIP*/
	            m_nOptions |= BatchHeader.BHO_COMPRESSION;
	            m_nOptions |= (0 << 1);	            	
	        	break;
	    }
	}
	
	public BatchHeader(LangModule langModule) 
	{
		super();
		
		m_langModule = langModule;
		
		m_compression = -1;
		m_nTotalLen = 0;
		m_nOptions = 0;
		m_nNumOpers = 0;
	}

	public int getNumOpers() {
		return m_nNumOpers;
	}

	public void setNumOpers(int numOpers) {
		this.m_nNumOpers = numOpers;
	}

	public int getTotalLen() {
		return m_nTotalLen;
	}

	public void setTotalLen(int totalLen) {
		this.m_nTotalLen = totalLen;
	}

	public int getOptions() {
		return m_nOptions;
	}

	public void setOptions(int option) {
		this.m_nOptions = option;
	}

	public int getCrc32() {
		return m_nCrc32;
	}

	public void setCrc32(int crc32) {
		this.m_nCrc32 = crc32;
	}

	public int getCompression() {
		return m_compression;
	}

	public void setCompression(int compression) {
		this.m_compression = compression;
	}

	public boolean getFullDuplex() 
	{
		// Bit 3 is BHO_FULL_DUPLEX. For example, options 9 gives true.
		return (((m_nOptions >> 3) & 1) != 0); 
	}

	public void setFullDuplex(boolean fullDuplex) 
	{
		// The bit is cleared first so that passing false resets an earlier true.
		m_nOptions &= ~BHO_FULL_DUPLEX;
		m_nOptions |= ((fullDuplex ? 1 : 0) << 3); 
	}

	
	/**
	 * Fields are read in the same order Write uses. Compression is then derived from the options,
	 * overwriting any earlier setCompression.
	 */
	public boolean Read(LittleEndianDataInputStream inStream) throws Exception
	{
	    try
	    {
	    	m_nNumOpers = inStream.readInt();
	    	m_nTotalLen = inStream.readInt();
	    	m_nOptions = inStream.readInt();
	    	m_nCrc32 = inStream.readInt();
	    	m_nReserved = inStream.readInt();
	        
	        UnpackCompression();
	    }
	    catch (Exception oExc)
	    {
	    	throw oExc;
	    }

	    return true;
	}
	
	public void Write(LittleEndianDataOutputStream outStream) throws Exception
	{
	    try
	    {
	        // Packing runs first so the options written reflect the current compression setting.
	        PackCompression();

	        outStream.writeInt(m_nNumOpers);
	        outStream.writeInt(m_nTotalLen);
	        outStream.writeInt(m_nOptions);
	        outStream.writeInt(m_nCrc32);
	        outStream.writeInt(m_nReserved);;
	    }
		catch (Exception oExc)
		{
		    throw oExc;
		}
	}
}
