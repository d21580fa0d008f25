package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

public class DESKey implements SecretKey
{
private String keyType;
private byte[] key;
private byte[] icsfToken;
private byte[] ckdsLabel;
static final long serialVersionUID = 3275551846378258804L;
private static com.ibm.crypto.hdwrCCA.provider.Debug debug;
private static java.lang.String className;
private static final java.lang.String[] strings;

DESKey(byte[] keyBytes)
throws java.security.InvalidKeyException
{
this(keyBytes, 0);
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[28], keyBytes);
keyType = strings[52];
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}

DESKey(java.lang.String type, byte[] encodedKey)
throws java.security.InvalidKeyException
{
int size = 0;
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[28], type, encodedKey);
keyType = type;
if(strings[52].equals(keyType))
{
if(encodedKey != null)
size = encodedKey.length;
if(encodedKey == null || size != 8)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[2]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[2]);
}
icsfToken = null;
ckdsLabel = null;
key = new byte[8];
java.lang.System.arraycopy(encodedKey, 0, key, 0, 8);
DESKeyGenerator.adjustParity(key, 0);
} else
if(strings[34].equals(keyType))
{
if(null == encodedKey || 0 == encodedKey.length)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[49]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[6]);
} else
{
key = null;
icsfToken = encodedKey.clone();
ckdsLabel = null;
}
} else
if(strings[36].equals(keyType))
{
if(null == encodedKey || 0 == encodedKey.length)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[35]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[22]);
} else
{
key = null;
icsfToken = null;
ckdsLabel = LabelUtils.padLabel(encodedKey, ByteUtils.namedCharset);
}
} else
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[11]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[39]);
}
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}

DESKey(byte keyBytes[], int offset)
throws java.security.InvalidKeyException
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[40], keyBytes, new Integer(offset));
if(keyBytes == null || keyBytes.length - offset < 8)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[15]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[2]);
}
key = new byte[8];
java.lang.System.arraycopy(keyBytes, offset, key, 0, 8);
DESKeyGenerator.adjustParity(key, 0);
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}

static DESKey fromString(java.lang.String data)
throws java.security.InvalidKeyException
{
byte labelBytes[] = data.getBytes(ByteUtils.namedCharset);
return new DESKey(strings[36], labelBytes);
}

@Override
public byte[] getEncoded()
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[27]);
byte encoded[] = null;
if(strings[23].equals(keyType))
{
encoded = key.clone();
} else
if(strings[25].equals(keyType))
{
try
{
encoded = getToken();
}
catch(java.lang.Exception e)
{
encoded = null;
}
} else
if(strings[32].equals(keyType))
{
try
{
encoded = getLabel();
}
catch(java.lang.Exception e)
{
encoded = null;
}
}
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[13], encoded);
return encoded;
}

public byte[] getToken()
throws java.security.InvalidKeyException
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
if(strings[34].equals(keyType))
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[43], (byte[])icsfToken.clone());
return (byte[])icsfToken.clone();
} else
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[43], strings[48]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[43]);
}
throw new InvalidKeyException(strings[45]);
}
}

public byte[] getLabel()
throws java.security.InvalidKeyException
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[20]);
if(strings[36].equals(keyType))
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[21], (byte[])ckdsLabel.clone());
return (byte[])ckdsLabel.clone();
} else
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[5]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
}
throw new InvalidKeyException(strings[5]);
}
}

public java.lang.String getLabelString()
throws java.security.InvalidKeyException
{
if(!strings[36].equals(keyType))
{
InvalidKeyException ex = new InvalidKeyException(strings[10]);
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ex);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
}
throw ex;
} else
{
java.lang.String label = new String(ckdsLabel, ByteUtils.namedCharset);
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[12], label);
return label;
}
}

@Override
public java.lang.String getAlgorithm()
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[51]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[33], strings[3]);
}
return strings[3];
}

@Override
public java.lang.String getFormat()
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[26]);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[0], keyType);
}
return keyType;
}

public void deleteCKDSEntry()
throws java.security.InvalidKeyException
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[14]);
SymmetricKeyUtils.deleteCKDSEntry(this);
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[17]);
}

@Override
public int hashCode()
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
int result = 0;
byte encoded[] = getEncoded();
for(int i = 1; i < encoded.length; i++)
result += i * encoded[i];

result ^= strings[44].hashCode();
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[30], result);
return result;
}

@Override
public boolean equals(java.lang.Object obj)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[31], obj);
if(this == obj)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[8], true);
return true;
}
if(!(obj instanceof DESKey))
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[54], false);
return false;
}
if(!((DESKey)obj).getAlgorithm().equalsIgnoreCase(strings[53]))
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[16], false);
return false;
}
if(!((DESKey)obj).getFormat().equals(keyType))
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[41], false);
return false;
}
boolean result = true;
byte otherEncoded[] = null;
byte myEncoded[] = null;
try
{
myEncoded = getEncoded();
}
catch(java.lang.Exception e)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exception(Debug.TYPE_PUBLIC, className, strings[29], e);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[9], false);
}
return false;
}
try
{
otherEncoded = ((DESKey)obj).getEncoded();
}
catch(java.lang.Exception e)
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
{
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exception(Debug.TYPE_PUBLIC, className, strings[42], e);
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[46], false);
}
return false;
}
result = java.util.Arrays.equals(myEncoded, otherEncoded);
java.util.Arrays.fill(otherEncoded, (byte)0);
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[24], result);
return result;
}

private void readObject(java.io.ObjectInputStream in)
throws java.io.IOException, java.lang.ClassNotFoundException
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[47], in);
in.defaultReadObject();
if(strings[52].equals(keyType))
{
key = (byte[])key.clone();
icsfToken = null;
ckdsLabel = null;
} else
if(strings[34].equals(keyType))
{
key = null;
icsfToken = (byte[])icsfToken.clone();
ckdsLabel = null;
} else
if(strings[36].equals(keyType))
{
key = null;
icsfToken = null;
ckdsLabel = (byte[])ckdsLabel.clone();
}
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[37]);
}

@Override
protected void finalize()
{
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
if(key != null)
{
java.util.Arrays.fill(key, (byte)0);
key = null;
} else
if(null != icsfToken)
{
java.util.Arrays.fill(icsfToken, (byte)0);
icsfToken = null;
} else
if(null != ckdsLabel)
{
java.util.Arrays.fill(ckdsLabel, (byte)0);
ckdsLabel = null;
}
if(com.ibm.crypto.hdwrCCA.provider.DESKey.debug != null)
com.ibm.crypto.hdwrCCA.provider.DESKey.debug.exit(Debug.TYPE_PUBLIC, className, strings[50]);
}

static 
{
// Builds the string table from two packed strings: each segment is preceded by its length
// and every character is XOR-masked with a per-part mask and a position-dependent value.
java.lang.String decoded[] = new java.lang.String[55];
int count = 0;
java.lang.String packed = "";
int packedLength = packed.length();
char segmentLength = '\t';
int pos = -1;
int mask = 39;
boolean lastPart = false;
while(true)
{
pos++;
char chars[] = packed.substring(pos, pos + segmentLength).toCharArray();
int j = 0;
do
{
int salt;
switch(j % 7)
{
case 0:
salt = 122;
break;
case 1:
salt = 27;
break;
case 2:
salt = 118;
break;
case 3:
salt = 49;
break;
case 4:
salt = 108;
break;
case 5:
salt = 18;
break;
default:
salt = 93;
break;
}
chars[j] = (char)(chars[j] ^ (mask ^ salt));
j++;
} while(j < chars.length);
decoded[count++] = new java.lang.String(chars).intern();
if((pos += segmentLength) < packedLength)
{
segmentLength = packed.charAt(pos);
continue;
}
if(lastPart)
break;
packed = "";
packedLength = packed.length();
segmentLength = '\u0003';
pos = -1;
mask = 23;
lastPart = true;
}
strings = decoded;
debug = com.ibm.crypto.hdwrCCA.provider.Debug.getInstance(strings[1]);
className = strings[38];
}
}
