/*
 * Binds a list of strings to grid cells, each showing one payment-type icon, and holds a nested
 * helper class that is both the cell's view holder and a set of static utilities. getView inflates
 * a layout found by name through ResourceUtils and stores a ResourceUtils instance holding the
 * icon view as the view's tag. It then either loads the item string as an image through
 * ImageLoadHelper or shows a bundled drawable. The static helpers look up resources by name in the
 * application's package, log with the caller's file and line, close I/O objects and report
 * external storage. They also compute RSA ciphertext and MD5 or SHA-256 hex digests.
 */
package com.talvaren.lib.activities.adapter;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;
import com.android.volley.toolbox.NetworkImageView;
import com.fentenix.common.StorageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public final class GridPayTypeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The constructor replaces this initial list with its argument, which must be non-null and
	 * hold Strings, because getView casts each item to CharSequence and String.
	 */
	private List items = new ArrayList();
	private Context context;
	
	public GridPayTypeAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context); 
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new cell is inflated only when convertView is null. A recycled cell reuses the
	 * ResourceUtils holder from its tag, so every branch below must set the icon explicitly or the
	 * previous item's image would stay visible.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ResourceUtils holder;
		if (convertView == null) {
			holder =  new ResourceUtils();
			convertView = inflater.inflate(ResourceUtils.getLayout(context , "talvaren_griditem_paytype"), null);
			holder.icon = (NetworkImageView) convertView.findViewById(ResourceUtils.getId(context , "paytype_icon"));
			convertView.setTag(holder);
		}
		else {
			holder = (ResourceUtils) convertView.getTag();
		}	
		
		// The "more" tile is shown only from position 8 onward. For example, "more" at position 9
		// gets the more drawable, while "more" at position 3 falls to the else branch and is
		// passed to ImageLoadHelper as an image address.
		if (position >= 8 && "more".equals(items.get(position))) {
			holder.icon.setDefaultImageResId(ResourceUtils.getDrawable(context , "talvaren_gridtiem_more"));
			// Setting a null URL makes NetworkImageView drop any pending request and show the
			// default resource just set.
			holder.icon.setImageUrl(null, null);
		}
		else {
			// A null or empty item string falls back to the generic pay-type drawable instead of
			// starting a load.
			if (!TextUtils.isEmpty((CharSequence) items.get(position))) {
				ImageLoadHelper.loadImage(context , holder.icon , (String) items.get(position));
			}
			else {
				holder.icon.setDefaultImageResId(ResourceUtils.getDrawable(context , "talvaren_icon_paytype_default"));
				holder.icon.setImageUrl(null, null);
			}
		}
		
		return convertView;
	}
	
	/**
	 * An instance holds only the icon view of one grid cell; every other member is static and is
	 * also called by PayTypeAdapter through GridPayTypeAdapter.ResourceUtils.
	 */
	public static final class ResourceUtils {
	    NetworkImageView icon;
	    
		/**
		 * Resolves an ID with Resources.getIdentifier against the application's package, so it
		 * finds resources of the app that hosts this code. getIdentifier returns 0 when nothing
		 * matches. A null context or a blank type or name throws NullPointerException before the
		 * lookup.
		 */
		private static int getResourceId(Context context, String type, String name)  
	    {  
	        if (context == null)  
	            throw new NullPointerException("the context is null");  
	  
	        if (type == null || type.trim().length() == 0)  
	            throw new NullPointerException("the type is null or empty");  
	  
	        if (name == null || name.trim().length() == 0)  
	            throw new NullPointerException("the attrNme is null or empty");  
	  

	        return context.getResources().getIdentifier(name, type, context.getApplicationContext().getPackageName());//根据上下文环境，通过种类、名称、包名得到资源Id  
	    }  
	      
	    /**
	     * Each typed getter only fixes the type string; for example, getDrawable(context,
	     * "talvaren_icon_paytype_default") looks up type "drawable" under that name.
	     */
	    public static int getId(Context context, String name)  
	    {  
	        return getResourceId(context, "id", name);  
	    }  
	      
	    public static int getString(Context context, String name)  
	    {  
	        return getResourceId(context, "string", name);  
	    }  
	      
	    public static int getLayout(Context context, String name)  
	    {  
	        return getResourceId(context, "layout", name);  
	    }  
	      
	    public static int getStyle(Context context, String name)  
	    {  
	        return getResourceId(context, "style", name);  
	    }  
	      
	    public static int getDrawable(Context context, String name)  
	    {  
	        return getResourceId(context, "drawable", name);  
	    }  
	      
	    public static int getColor(Context context, String name)  
	    {  
	        return getResourceId(context, "color", name);  
	    }  
	      
	    public static int getDimen(Context context, String name)  
	    {  
	        return getResourceId(context, "dimen", name);  
	    }  
	    //String getResourceId相关的方法  
	    public static String getStringValue(Context context,  String name)  
	    {  
	        // A name that does not resolve gives ID 0, and Resources.getString then throws
	        // Resources.NotFoundException.
	        return context.getResources().getString(getResourceId(context, "string", name));  
	    }  
	      
	    //int getResourceId相关的方法  
	    public static int getColorValue(Context context, String name)  
	    {  
	        // As with getStringValue, an unresolved name gives ID 0 and the color lookup throws
	        // Resources.NotFoundException.
	        return context.getResources().getColor(getResourceId(context, "color", name));  
	    }
		
		public static String decodeBytes(byte[] paramArrayOfByte)
			throws Exception
		{
			// Decodes the Base64 bytes through Base64Codec and builds the String with the platform
			// default charset.
			return new String(Base64Codec.decode(paramArrayOfByte));
		}	
		
		/**
		 * Returns true only when the object is one of the five closable types and close finishes
		 * without IOException. A null, any other type or an IOException all give false. Types are
		 * tested in the order InputStream, OutputStream, Reader, Writer, RandomAccessFile.
		 */
		public static boolean closeQuietly(Object paramObject)
	    {
	      if (paramObject == null)
	        return false; 
	  
	      try 
	    {
	      if (paramObject instanceof InputStream) {
	        ((InputStream)paramObject).close();
	        return true;
	      }
	  
	      if (paramObject instanceof OutputStream) {
	        ((OutputStream)paramObject).close();
	        return true;
	      }
	  
	      if (paramObject instanceof Reader) {
	        ((Reader)paramObject).close();
	        return true;
	      }
	  
	      if (paramObject instanceof Writer) {
	        ((Writer)paramObject).close();
	        return true;
	      }
	  
	      if (paramObject instanceof RandomAccessFile) {
	        ((RandomAccessFile)paramObject).close();
	        return true;
	      }	  
	    }
	      catch (IOException localIOException)
	    {
	      return false;
	    }
	      return false;
	    }
		/**
		 * Logs nothing when the message is null or empty.
		 */
		public static void debugLog(String paramString1, String paramString2)
		{
			if (!TextUtils.isEmpty(paramString2))
			{
				StackTraceElement[] arrayOfStackTraceElement;
				arrayOfStackTraceElement = Thread.currentThread().getStackTrace();
				StackTraceElement localStackTraceElement = arrayOfStackTraceElement[3];
				Log.d(paramString1,localStackTraceElement.getFileName() + "("
						+ localStackTraceElement.getLineNumber() + ")" + " "
						+ localStackTraceElement.getMethodName() + ": " + paramString2);
			}
		}
		/**
		 * Builds the same caller prefix as debugLog but logs at error level.
		 */
		public static void errorLog(String paramString1, String paramString2)
		{
			if (!TextUtils.isEmpty(paramString2))
			{
				StackTraceElement[] arrayOfStackTraceElement;
				arrayOfStackTraceElement = Thread.currentThread().getStackTrace();
				StackTraceElement localStackTraceElement = arrayOfStackTraceElement[3];
				Log.e(paramString1,localStackTraceElement.getFileName() + "("
						+ localStackTraceElement.getLineNumber() + ")" + " "
						+ localStackTraceElement.getMethodName() + ": " + paramString2);
			}
		}
		
		/**
		 * Returns null unless external storage is mounted, either read-write or read-only.
		 */
		public static StorageInfo getSdCardDir(){
			String state = Environment.getExternalStorageState();
			boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			if (sdCardExist) {
				return StorageInfo.fromPath(Environment.getExternalStorageDirectory());
			}
			return null;
		}
		
		/**
		 * Expects an X.509 SubjectPublicKeyInfo encoding of an RSA key. Any failure, such as a
		 * malformed encoding, prints the stack trace and returns null, so callers must check the
		 * result.
		 */
		public static PublicKey parsePublicKey(byte[] key)
		{
			X509EncodedKeySpec spec =  new X509EncodedKeySpec(key);
			try
			{
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PublicKey key1 = keyFactory.generatePublic(spec);
				return key1;
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		
		public static byte[] encryptRsa(PublicKey key , byte[] data)
		{
			try{
				// PKCS#1 v1.5 padding limits the data to the key size in bytes minus 11, for
				// example 245 bytes for a 2048-bit key. Longer input or any other failure prints
				// the stack trace and returns null.
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				return cipher.doFinal(data);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}			
		}
		
	    /**
	     * Returns the 32-character lowercase hex MD5 of the bytes, or an empty string if digesting
	     * fails.
	     */
	    public static String md5HexOfBytes(byte[] input) {
	    	MessageDigest md;
	    	try
	    	{
		        md = MessageDigest.getInstance("MD5");
		        byte[] byteArray = md.digest(input);
		        
		        StringBuffer md5StrBuff = new StringBuffer();
	
		        for (int i = 0; i < byteArray.length; i++) {
		            // A byte below 0x10 gives a single hex digit, so a zero is put in front; byte
		            // 0x0A becomes "0a", which keeps two characters per byte.
		            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
		                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
		            } else {
		                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		            }
		        }
		        return md5StrBuff.toString();
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	        return "";
	    }
	    
	    /**
	     * Hashes the string's bytes in the platform default charset and returns 64 lowercase hex
	     * characters. If SHA-256 is unavailable it returns null instead of throwing.
	     */
	    public static String sha256Hex(String code) {
	    	MessageDigest digest = null;
	        try {
	           digest = MessageDigest.getInstance("SHA-256");
	        } catch (NoSuchAlgorithmException e1) {
	            e1.printStackTrace();
	        }
	        
	        if (digest != null) {
	            digest.update(code.getBytes());
	            byte hs[] = digest.digest();
	            
	            StringBuilder sb = new StringBuilder();
	             
	            for (int i = 0; i < hs.length; ++i) {
	                String hex = Integer.toHexString(0xFF & hs[i]);
	                
	                if (hex.length() == 1) {
	                  sb.append("0");
	                }
	                
	                sb.append(hex);
	            }
	            return sb.toString();
	            
	        }
	        
	        return null;
	    }
	    
	    /**
	     * 利用java原生的摘要计算MD5
	     *
	     * @param input 明文
	     * @return 十六进制的摘要
	     */
	    public static String md5Hex(String input) {
	        byte[] digest;
	        try {
	            // Unlike md5HexOfBytes, this encodes the input as UTF-8 and turns a missing
	            // algorithm or charset into an unchecked RuntimeException instead of returning a
	            // value.
	            digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
	        } catch (NoSuchAlgorithmException e) {
	            throw new RuntimeException("Huh, MD5 should be supported?", e);
	        } catch (UnsupportedEncodingException e) {
	            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	        }
	  
	        return toHex(digest);
	    }
	    
	    private static String toHex(byte[] data) {
	        // A capacity of length << 1 gives two characters per byte, for example 32 for a
	        // 16-byte MD5 digest.
	        final StringBuilder sb = new StringBuilder(data.length << 1);
	  
	        for (byte b : data) {
	            if ((b & 0xff) < 0x10) {
	                // 每个字节必须占两位十六进制数据
	                sb.append("0");
	            }
	            sb.append(Integer.toHexString(b & 0xff));
	        }
	  
	        return sb.toString();
	    }
	}
}
