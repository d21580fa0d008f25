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
private static Debug debug;
private static String className;
private static final String[] strings;

DESKey(byte[] keyBytes)
throws InvalidKeyException
{
this(keyBytes, 0);
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[28], keyBytes);
keyType = strings[52];
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}

DESKey(String type, byte[] encodedKey)
throws InvalidKeyException
{
int size = 0;
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[28], type, encodedKey);
keyType = type;
if(strings[52].equals(keyType))
{
if(encodedKey != null)
size = encodedKey.length;
if(encodedKey == null || size != 8)
{
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[2]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[2]);
}
icsfToken = null;
ckdsLabel = null;
key = new byte[8];
System.arraycopy(encodedKey, 0, key, 0, 8);
DESKeyGenerator.adjustParity(key, 0);
} else
if(strings[34].equals(keyType))
{
if(null == encodedKey || 0 == encodedKey.length)
{
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[49]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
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
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[35]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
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
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[11]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[39]);
}
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}

DESKey(byte keyBytes[], int offset)
throws InvalidKeyException
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[40], keyBytes, new Integer(offset));
if(keyBytes == null || keyBytes.length - offset < 8)
{
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[28], strings[15]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}
throw new InvalidKeyException(strings[2]);
}
key = new byte[8];
System.arraycopy(keyBytes, offset, key, 0, 8);
DESKeyGenerator.adjustParity(key, 0);
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[28]);
}

static DESKey fromString(String data)
throws InvalidKeyException
{
byte labelBytes[] = data.getBytes(ByteUtils.namedCharset);
return new DESKey(strings[36], labelBytes);
}

@Override
public byte[] getEncoded()
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[27]);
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
catch(Exception e)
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
catch(Exception e)
{
encoded = null;
}
}
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[13], encoded);
return encoded;
}

public byte[] getToken()
throws InvalidKeyException
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
if(strings[34].equals(keyType))
{
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[43], (byte[])icsfToken.clone());
return (byte[])icsfToken.clone();
} else
{
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[43], strings[48]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[43]);
}
throw new InvalidKeyException(strings[45]);
}
}

public byte[] getLabel()
throws InvalidKeyException
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[20]);
if(strings[36].equals(keyType))
{
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[21], (byte[])ckdsLabel.clone());
return (byte[])ckdsLabel.clone();
} else
{
if(debug != null)
{
debug.text(Debug.TYPE_PUBLIC, className, strings[21], strings[5]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
}
throw new InvalidKeyException(strings[5]);
}
}

public String getLabelString()
throws InvalidKeyException
{
if(!strings[36].equals(keyType))
{
InvalidKeyException ex = new InvalidKeyException(strings[10]);
if(debug != null)
{
debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ex);
debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
}
throw ex;
} else
{
String label = new String(ckdsLabel, ByteUtils.namedCharset);
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[12], label);
return label;
}
}

@Override
public String getAlgorithm()
{
if(debug != null)
{
debug.entry(Debug.TYPE_PUBLIC, className, strings[51]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[33], strings[3]);
}
return strings[3];
}

@Override
public String getFormat()
{
if(debug != null)
{
debug.entry(Debug.TYPE_PUBLIC, className, strings[26]);
debug.exit(Debug.TYPE_PUBLIC, className, strings[0], keyType);
}
return keyType;
}

public void deleteCKDSEntry()
throws InvalidKeyException
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[14]);
SymmetricKeyUtils.deleteCKDSEntry(this);
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[17]);
}

@Override
public int hashCode()
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
int result = 0;
byte encoded[] = getEncoded();
for(int i = 1; i < encoded.length; i++)
result += i * encoded[i];

result ^= strings[44].hashCode();
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[30], result);
return result;
}

@Override
public boolean equals(Object obj)
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[31], obj);
if(this == obj)
{
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[8], true);
return true;
}
if(!(obj instanceof DESKey))
{
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[54], false);
return false;
}
if(!((DESKey)obj).getAlgorithm().equalsIgnoreCase(strings[53]))
{
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[16], false);
return false;
}
if(!((DESKey)obj).getFormat().equals(keyType))
{
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[41], false);
return false;
}
boolean result = true;
byte otherEncoded[] = null;
byte myEncoded[] = null;
try
{
myEncoded = getEncoded();
}
catch(Exception e)
{
if(debug != null)
{
debug.exception(Debug.TYPE_PUBLIC, className, strings[29], e);
debug.exit(Debug.TYPE_PUBLIC, className, strings[9], false);
}
return false;
}
try
{
otherEncoded = ((DESKey)obj).getEncoded();
}
catch(Exception e)
{
if(debug != null)
{
debug.exception(Debug.TYPE_PUBLIC, className, strings[42], e);
debug.exit(Debug.TYPE_PUBLIC, className, strings[46], false);
}
return false;
}
result = java.util.Arrays.equals(myEncoded, otherEncoded);
java.util.Arrays.fill(otherEncoded, (byte)0);
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[24], result);
return result;
}

private void readObject(java.io.ObjectInputStream in)
throws java.io.IOException, ClassNotFoundException
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[47], in);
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
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[37]);
}

@Override
protected void finalize()
{
if(debug != null)
debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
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
if(debug != null)
debug.exit(Debug.TYPE_PUBLIC, className, strings[50]);
}

static 
{
// Builds the string table from two packed strings: each segment is preceded by its length
// and every character is XOR-masked with a per-part mask and a position-dependent value.
String decoded[] = new String[55];
int count = 0;
String packed = "";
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
decoded[count++] = new String(chars).intern();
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
debug = Debug.getInstance(strings[1]);
className = strings[38];
}
}
