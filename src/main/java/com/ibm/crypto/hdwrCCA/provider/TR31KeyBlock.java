package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

public class TR31KeyBlock {

    private static Debug debug;
    private static String debugClassName;
    private static final String[] stringTable;
    private HIKM keyManager = new HIKM();
    private byte[] blockData = null;
    private String keyBlockVersion = null;
    private int keyBlockLength = -1;
    private String keyUsage = null;
    private String keyAlgorithm = null;
    private String keyMode = null;
    private String keyVersion = null;
    private String keyExportability = null;
    private int numOptDataBlocks = 0;
    private String[] optDataIds = null;
    private int[] optDataLengths = null;
    private TR31OptionalDataBlock[] optDataBlocks = null;

   public TR31KeyBlock(byte keyBlock[]) {
      Base64Encoder b64enc = null;
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, debugClassName, stringTable[24]);
         b64enc = new Base64Encoder();
      }
      if (null == keyBlock || 0 == keyBlock.length)
      {
         IllegalArgumentException emptyException = new InvalidParameterException(stringTable[93]);
         if (debug != null)
         {
            debug.exception(Debug.TYPE_FINER, debugClassName, stringTable[36], emptyException);
         }
         throw emptyException;
      }
      int length = keyBlock.length;
      if (16 > length || 9992 < length)
      {
         IllegalArgumentException lengthException = new InvalidParameterException(stringTable[15] + length + stringTable[31]);
         if (debug != null)
         {
            debug.exception(Debug.TYPE_FINER, debugClassName, stringTable[36], lengthException);
         }
         throw lengthException;
      }
      if (! HardwareCapabilities.getIsHCR7790OrLaterPresent())
      {
         RuntimeException hardwareException = new RuntimeException(stringTable[73]);
         if (debug != null)
         {
            debug.exception(Debug.TYPE_FINER, debugClassName, stringTable[36], hardwareException);
         }
         throw hardwareException;
      }
      hikmNativeInteger returnCode = new hikmNativeInteger(0);
      hikmNativeInteger reasonCode = new hikmNativeInteger(0);
      byte exitData[] = new byte[0];
      hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
      hikmNativeInteger inputLength = new hikmNativeInteger(length);
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
      byte ruleArray[] = new byte[0];
      byte versionBytes[] = new byte[1];
      hikmNativeInteger parsedLength = new hikmNativeInteger(0);
      byte usageBytes[] = new byte[2];
      byte algorithmBytes[] = new byte[1];
      byte modeBytes[] = new byte[1];
      byte keyVersionBytes[] = new byte[2];
      byte exportabilityBytes[] = new byte[1];
      hikmNativeInteger optBlockCount = new hikmNativeInteger(0);
      if (null != debug)
      {
         String ruleArrayText = stringTable[117];
         if (null != ruleArray)
         {
            ruleArrayText = b64enc.encodeBuffer(ruleArray);
         }
         String keyBlockText = b64enc.encodeBuffer(keyBlock);
         String traceText = stringTable[104] + returnCode.getValue() + stringTable[49] + reasonCode.getValue() + stringTable[29] +
            ruleArrayCount.getValue() + stringTable[100] + ruleArrayText + stringTable[10] + inputLength.getValue() +
            stringTable[27] + keyBlockText + "\n";
         debug.text(Debug.TYPE_FINEST, debugClassName, stringTable[36], traceText);
      }
      try
      {
         keyManager.CSNBT31PJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, inputLength, keyBlock, versionBytes, parsedLength, usageBytes, algorithmBytes, modeBytes, keyVersionBytes, exportabilityBytes, optBlockCount);
      }
      catch (IllegalArgumentException exception)
      {
         if (debug != null)
         {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[36], exception);
         }
         throw new RuntimeException(stringTable[43] + exception);
      }
      if (debug != null)
      {
         debug.text(Debug.TYPE_FINE, debugClassName, stringTable[36], stringTable[82] + returnCode.getValue() +
            stringTable[99] + reasonCode.getValue());
      }
      if (null != debug)
      {
         String exitDataText = stringTable[7];
         if (null != exitData)
         {
            exitDataText = b64enc.encodeBuffer(exitData);
         }
         String versionText = stringTable[7];
         if (null != versionBytes)
         {
            versionText = b64enc.encodeBuffer(versionBytes);
         }
         String usageText = stringTable[7];
         if (null != usageBytes)
         {
            usageText = b64enc.encodeBuffer(usageBytes);
         }
         String algorithmText = stringTable[7];
         if (null != algorithmBytes)
         {
            algorithmText = b64enc.encodeBuffer(algorithmBytes);
         }
         String modeText = stringTable[7];
         if (null != modeBytes)
         {
            modeText = b64enc.encodeBuffer(modeBytes);
         }
         String keyVersionText = stringTable[7];
         if (null != keyVersionBytes)
         {
            keyVersionText = b64enc.encodeBuffer(keyVersionBytes);
         }
         String exportabilityText = stringTable[7];
         if (null != exportabilityBytes)
         {
            exportabilityText = b64enc.encodeBuffer(exportabilityBytes);
         }
         String resultText = stringTable[105] + returnCode.getValue() + stringTable[21] + reasonCode.getValue() + stringTable[78] +
            exitDataLength.getValue() + stringTable[32] + exitDataText + stringTable[11] + versionText + stringTable[54] +
            parsedLength.getValue() + stringTable[4] + usageText + stringTable[74] + algorithmText + stringTable[52] +
            modeText + stringTable[76] + keyVersionText + stringTable[102] + exportabilityText + stringTable[40] +
            optBlockCount.getValue() + "\n";
         debug.text(Debug.TYPE_FINEST, debugClassName, stringTable[36], resultText);
      }
      if (returnCode.getValue() != 0)
      {
         JCECCARuntimeException ccaException = new JCECCARuntimeException(1, stringTable[46], stringTable[84] + returnCode.getValue() +
            stringTable[33] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
         if (debug != null)
         {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[36], ccaException);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[36]);
         }
         throw ccaException;
      }
      keyBlockVersion = ByteUtils.bytesToString(versionBytes);
      keyBlockLength = parsedLength.getValue();
      keyUsage = ByteUtils.bytesToString(usageBytes);
      keyAlgorithm = ByteUtils.bytesToString(algorithmBytes);
      keyMode = ByteUtils.bytesToString(modeBytes);
      keyVersion = ByteUtils.bytesToString(keyVersionBytes);
      keyExportability = ByteUtils.bytesToString(exportabilityBytes);
      numOptDataBlocks = optBlockCount.getValue();
      blockData = new byte[keyBlockLength];
      for (int j = 0; j < keyBlockLength; j++)
      {
         blockData[j] = keyBlock[j];
      }
      if (debug != null)
      {
         debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[36]);
      }
   }

   public String getKeyBlockVersion()
   {
      return keyBlockVersion;
   }

   public int getKeyBlockLength()
   {
      return keyBlockLength;
   }

   public String getKeyUsage()
   {
      return keyUsage;
   }

   public String getKeyUsageAsString()
   {
      if      (stringTable[89 ].equals(keyUsage)) { return stringTable[70 ]; }
      else if (stringTable[120].equals(keyUsage)) { return stringTable[12 ]; }
      return stringTable[51 ];
   }

   public String getKeyAlgorithm()
   {
      return keyAlgorithm;
   }

   public String getKeyAlgorithmAsString()
   {
      if      ("".equals(keyAlgorithm)) { return stringTable[112]; }
      else if ("".equals(keyAlgorithm)) { return stringTable[1  ]; }
      return stringTable[94 ];
   }


   public String getKeyMode()
   {
      return keyMode;
   }

   public String getKeyModeAsString()
   {
      if      ("".equals(keyMode)) { return stringTable[119]; }
      else if ("".equals(keyMode)) { return stringTable[6  ]; }
      else if ("".equals(keyMode)) { return stringTable[45 ]; }
      return stringTable[113];
   }


   public String getKeyVersion()
   {
      return keyVersion;
   }

   public String getKeyExportability()
   {
      return keyExportability;
   }

   public String getKeyExportabilityAsString()
   {
      if      ("".equals(keyExportability)) { return stringTable[122]; }
      else if ("".equals(keyExportability)) { return stringTable[16 ]; }
      else if ("".equals(keyExportability)) { return stringTable[65 ]; }
      return stringTable[110];
   }

   public int getNumOptDataBlocks()
   {
      return numOptDataBlocks;
   }

   public TR31OptionalDataBlock[] getOptDataBlocks()
   {
      if (0 == numOptDataBlocks)
      {
         return new TR31OptionalDataBlock[0];
      }
      optDataBlocks = new TR31OptionalDataBlock[numOptDataBlocks];
      optDataIds = new String[numOptDataBlocks];
      optDataLengths = new int[numOptDataBlocks];
      parseOptDataBlocks();
      for (int j = 0; j < numOptDataBlocks; j++)
      {
         try
         {
            optDataBlocks[j] = createOptDataBlock(optDataIds[j], optDataLengths[j]);
         }
         catch (Exception cause)
         {
            RuntimeException rte = new RuntimeException(stringTable[101] + j +
               stringTable[96] + optDataIds[j] + stringTable[72] + optDataLengths[j],
               cause);
            if (debug != null)
            {
               debug.exception(Debug.TYPE_FINER, debugClassName, stringTable[115], rte);
            }
            throw rte;
         }
      }
      TR31OptionalDataBlock[] blocks = new TR31OptionalDataBlock[numOptDataBlocks];
      for (int k = 0; k < numOptDataBlocks; k++)
      {
         blocks[k] = new TR31OptionalDataBlock(optDataBlocks[k].getOptDataID(), optDataBlocks[k].getOptData());
      }
      return blocks;
   }

   private int parseOptDataBlocks()
   {
      Base64Encoder b64enc = null;
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, debugClassName, stringTable[22]);
         b64enc = new Base64Encoder();
      }
      hikmNativeInteger returnCode = new hikmNativeInteger(0);
      hikmNativeInteger reasonCode = new hikmNativeInteger(0);
      byte exitData[] = new byte[0];
      hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
      hikmNativeInteger blockLength = new hikmNativeInteger(keyBlockLength);
      hikmNativeInteger optBlockCount = new hikmNativeInteger(numOptDataBlocks);
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
      byte ruleArray[] = ByteUtils.stringToBytes(stringTable[103]);
      byte optBlockIds[][] = new byte[numOptDataBlocks][];
      for (int j = 0; j < optBlockIds.length; j++)
      {
         optBlockIds[j] = new byte[2];
         optBlockIds[j][0] = 0;
         optBlockIds[j][1] = 0;
      }
      char optBlockLengths[] = new char[numOptDataBlocks];
      for (int k = 0; k < numOptDataBlocks; k++)
      {
         optBlockLengths[k] = 0;
      }
      byte optBlockId[] = new byte[2];
      optBlockId[0] = 0;
      optBlockId[1] = 0;
      hikmNativeInteger optBlockDataLength = new hikmNativeInteger(0);
      byte optBlockData[] = new byte[0];
      if (null != debug)
      {
         String ruleArrayText = b64enc.encodeBuffer(ruleArray);
         String keyBlockText = b64enc.encodeBuffer(blockData);
         String optBlocksText = stringTable[7];
         if (0 < (optBlockCount.getValue()))
         {
            StringBuilder builder = new StringBuilder();
            int index = -1;
            try
            {
               for (index = 0; index < (optBlockCount.getValue()); index++)
               {
                  byte idBytes[] = new byte[2];
                  idBytes[0] = optBlockIds[index][0];
                  idBytes[1] = optBlockIds[index][1];
                  builder.append(stringTable[5 ]);
                  builder.append(stringTable[34]);
                  builder.append(ByteUtils.bytesToString(idBytes));
                  builder.append(stringTable[39]);
                  builder.append(Integer.toString(optBlockLengths[index]));
               }
            }
            catch (Exception cause)
            {
               if (debug != null)
               {
                  RuntimeException traceException = new RuntimeException(stringTable[106] + index, cause);
                  debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[22], traceException);
               }
            }
            optBlocksText = builder.toString();
         }
         String traceText = stringTable[83] + returnCode.getValue() + stringTable[98] + reasonCode.getValue() + stringTable[118] +
            ruleArrayCount.getValue() + stringTable[19] + ruleArrayText + stringTable[108] + optBlockCount.getValue() + stringTable[28] +
            blockLength.getValue() + stringTable[20] + keyBlockText + stringTable[116] + optBlocksText + "\n";
         debug.text(Debug.TYPE_FINEST, debugClassName, stringTable[22], traceText);
      }
      try
      {
         keyManager.CSNBT31RJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, blockLength, blockData, optBlockId, optBlockCount, optBlockIds, optBlockLengths, optBlockDataLength, optBlockData);
      }
      catch (IllegalArgumentException exception)
      {
         if (debug != null)
         {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[22], exception);
         }
         throw new RuntimeException(stringTable[107] + exception);
      }
      if (debug != null)
      {
         debug.text(Debug.TYPE_FINE, debugClassName, stringTable[22], stringTable[77] + returnCode.getValue() +
            stringTable[99] + reasonCode.getValue());
      }
      if (null != debug)
      {
         String exitDataText = stringTable[7];
         if (null != exitData)
         {
            exitDataText = b64enc.encodeBuffer(exitData);
         }
         String optBlocksText = "";
         StringBuilder resultBuilder = new StringBuilder();
         int index = -1;
         try
         {
            for (index = 0; index < numOptDataBlocks; index++)
            {
               byte idBytes[] = new byte[2];
               idBytes[0] = optBlockIds[index][0];
               idBytes[1] = optBlockIds[index][1];
               resultBuilder.append(stringTable[23]);
               resultBuilder.append(stringTable[97]);
               resultBuilder.append(ByteUtils.bytesToString(idBytes));
               resultBuilder.append(stringTable[111]);
               resultBuilder.append(Integer.toString(optBlockLengths[index]));
            }
         }
         catch (Exception cause)
         {
            if (debug != null)
            {
               RuntimeException traceException = new RuntimeException(stringTable[55] + index, cause);
               debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[22], traceException);
            }
         }
         optBlocksText = resultBuilder.toString();
         String resultText = stringTable[80] + returnCode.getValue() + stringTable[98] + reasonCode.getValue() + stringTable[25] +
            exitDataLength.getValue() + stringTable[9] + exitDataText + stringTable[108] + optBlockCount.getValue() + stringTable[66] + optBlocksText + "\n";
         debug.text(Debug.TYPE_FINEST, debugClassName, stringTable[22], resultText);
      }
      if (0 != returnCode.getValue())
      {
         JCECCARuntimeException ccaException = new JCECCARuntimeException(1, stringTable[75], stringTable[86] + returnCode.getValue() +
            stringTable[33] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
         if (debug != null)
         {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[22], ccaException);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[22]);
         }
         throw ccaException;
      }
      optDataIds = new String[numOptDataBlocks];
      optDataLengths = new int[numOptDataBlocks];
      int index = -1;
      try
      {
         for (index = 0; index < numOptDataBlocks; index++)
         {
            optDataIds[index] = ByteUtils.bytesToString(optBlockIds[index]);
            optDataLengths[index] = optBlockLengths[index];
         }
      }
      catch (Exception cause)
      {
         RuntimeException rte = new RuntimeException(stringTable[41] + index + stringTable[13], cause);
         if (debug != null)
         {
            debug.exception(Debug.TYPE_FINER, debugClassName, stringTable[22], rte);
         }
         throw rte;
      }
      if (debug != null)
      {
         debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[22]);
      }
      return numOptDataBlocks;
   }

   private TR31OptionalDataBlock createOptDataBlock(String optDataId, int optDataLength)
   {
      Base64Encoder b64enc = null;
      if (4 == optDataLength)
      {
         if (debug != null)
         {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, stringTable[18], optDataId, Integer.valueOf(optDataLength));
         }
         TR31OptionalDataBlock block = new TR31OptionalDataBlock(optDataId, "");
         if (debug != null)
         {
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[37], block);
         }
         return block;
      }
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, debugClassName, stringTable[58], optDataId, Integer.valueOf(optDataLength));
         b64enc = new Base64Encoder();
      }
      hikmNativeInteger returnCode = new hikmNativeInteger(0);
      hikmNativeInteger reasonCode = new hikmNativeInteger(0);
      byte exitData[] = new byte[0];
      hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
      hikmNativeInteger blockLength = new hikmNativeInteger(keyBlockLength);
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
      byte ruleArray[] = ByteUtils.stringToBytes(stringTable[81]);
      hikmNativeInteger dataLength = new hikmNativeInteger(optDataLength * 4);
      byte dataBuffer[] = new byte[optDataLength * 4];
      byte idBytes[] = ByteUtils.stringToBytes(optDataId);
      byte optBlockIds[][] = new byte[0][0];
      char optBlockLengths[] = new char[0];
      hikmNativeInteger optBlockCount = new hikmNativeInteger(0);
      if (null != debug)
      {
         String ruleArrayText = b64enc.encodeBuffer(ruleArray);
         String keyBlockText = b64enc.encodeBuffer(blockData);
         String idText = b64enc.encodeBuffer(idBytes);
         String traceText = stringTable[56] + returnCode.getValue() + stringTable[0] + reasonCode.getValue() + stringTable[30] +
            ruleArrayCount.getValue() + stringTable[91] + ruleArrayText + stringTable[53] + blockLength.getValue() +
            stringTable[62] + keyBlockText + stringTable[88] + dataLength.getValue() + stringTable[61] +
            idText + "\n";
         debug.text(Debug.TYPE_FINEST, debugClassName, stringTable[59], traceText);
      }
      try
      {
         keyManager.CSNBT31RJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, blockLength, blockData, idBytes, optBlockCount, optBlockIds, optBlockLengths, dataLength, dataBuffer);
      }
      catch (IllegalArgumentException exception)
      {
         if (debug != null)
         {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[69], exception);
         }
         throw new RuntimeException(stringTable[35] + exception);
      }
      if (debug != null)
      {
         debug.text(Debug.TYPE_FINE, debugClassName, stringTable[14], stringTable[92] + returnCode.getValue() +
            stringTable[42] + reasonCode.getValue());
      }
      if (null != debug)
      {
         String idText = b64enc.encodeBuffer(idBytes);
         String dataText = b64enc.encodeBuffer(dataBuffer);
         String resultText = stringTable[68] + returnCode.getValue() + stringTable[49] + reasonCode.getValue() +
            stringTable[67] + blockLength.getValue() + stringTable[64] + idText + stringTable[123] +
            dataLength.getValue() + stringTable[121] + dataText + "\n";
         debug.text(Debug.TYPE_FINEST, debugClassName, stringTable[14], resultText);
      }
      if (returnCode.getValue() != 0)
      {
         JCECCARuntimeException ccaException = new JCECCARuntimeException(1, stringTable[109], stringTable[44] + returnCode.getValue() +
            stringTable[114] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
         if (debug != null)
         {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, stringTable[14], ccaException);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[14]);
         }
         throw ccaException;
      }
      int length = dataLength.getValue();
      byte data[] = new byte[length];
      for (int j = 0; j < length; j++)
      {
         data[j] = dataBuffer[j];
      }
      TR31OptionalDataBlock block = new TR31OptionalDataBlock(ByteUtils.bytesToString(idBytes), ByteUtils.bytesToString(data));
      if (debug != null)
      {
         debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[8]);
      }
      return block;
   }

   @Override
   public String toString()
   {
      if (0 < numOptDataBlocks && null == optDataBlocks)
      {
         getOptDataBlocks();
      }
      String newline = "\n";
      String linePrefix = stringTable[79];
      StringBuilder stringbuilder;
      if (0 < numOptDataBlocks)
      {
         stringbuilder = new StringBuilder(1024);
      }
      else
      {
         stringbuilder = new StringBuilder(512);
      }
      stringbuilder.append(stringTable[87]);
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[48 ]);
      stringbuilder.append(this.getKeyBlockVersion());
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[38 ]);
      stringbuilder.append(this.getKeyBlockLength());
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[17 ]);
      stringbuilder.append(this.getKeyUsage());
      stringbuilder.append(stringTable[90 ]);
      stringbuilder.append(this.getKeyUsageAsString());
      stringbuilder.append(stringTable[60 ]);
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[57 ]);
      stringbuilder.append(this.getKeyAlgorithm());
      stringbuilder.append(stringTable[2  ]);
      stringbuilder.append(this.getKeyAlgorithmAsString());
      stringbuilder.append(stringTable[71 ]);
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[3  ]);
      stringbuilder.append(this.getKeyMode());
      stringbuilder.append(stringTable[95 ]);
      stringbuilder.append(this.getKeyModeAsString());
      stringbuilder.append(stringTable[71 ]);
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[50 ]);
      stringbuilder.append(this.getKeyVersion());
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[47 ]);
      stringbuilder.append(this.getKeyExportability());
      stringbuilder.append(stringTable[95 ]);
      stringbuilder.append(this.getKeyExportabilityAsString());
      stringbuilder.append(stringTable[71 ]);
      stringbuilder.append(newline);
      stringbuilder.append(linePrefix);
      stringbuilder.append(stringTable[85 ]);
      stringbuilder.append(this.getNumOptDataBlocks());
      for (int i = 0; i < numOptDataBlocks; i++)
      {
         stringbuilder.append(newline);
         stringbuilder.append(optDataBlocks[i].toString(2));
      }
      return stringbuilder.toString();
   }

   static
   {
      // The string table is stored XOR-encoded in two parts, each a run of length-prefixed segments
      String table[] = new String[124];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char segmentLength = '\u0016';
      int offset = -1;
      int key = 78;
      boolean secondPart = false;
      while (true)
      {
         offset++;
         char chars[] = encoded.substring(offset, offset + segmentLength).toCharArray();
         int index = 0;
         do
         {
            int mask;
            switch (index % 7)
            {
               case 0:
                  mask = 117;
                  break;

               case 1:
                  mask = 5;
                  break;

               case 2:
                  mask = 34;
                  break;

               case 3:
                  mask = 96;
                  break;

               case 4:
                  mask = 7;
                  break;

               case 5:
                  mask = 119;
                  break;

               default:
                  mask = 32;
                  break;
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         table[count++] = new String(chars).intern();
         offset += segmentLength;
         if (offset < encodedLength)
         {
            segmentLength = encoded.charAt(offset);
            continue;
         }
         if (secondPart)
         {
            break;
         }
         encoded = "";
         encodedLength = "".length();
         segmentLength = '\u000e';
         offset = -1;
         key = 64;
         secondPart = true;
      }
      stringTable = table;
      debug = Debug.getInstance(stringTable[26]);
      debugClassName = stringTable[63];
   }
}
