/*
 * Hashes a string with MD5 and returns the digest as lowercase hex text; static getMD5 wraps
 * construction and encoding and turns any exception into ERROR.
 */
import java.security.MessageDigest;

public class md5_auth {
    private String password;

    //
    // convenience method
    //
    public static String getMD5(String str){
        String result;
        try{
            result = new md5_auth(str).md5_encode();
        }catch(Exception e){
            if(Viewer.DEBUG)
                System.out.println("NoSuchAlgorithmException");
            // Any exception, not only a missing algorithm, ends here as this fixed text.
            result = "ERROR";
        }
        return result;
    }

   /** Creates a new instance of md5_auth */
    public md5_auth(String password){this.password = password;}

    public String md5_encode() throws Exception{
        return md5_encode(password);
    }

    public String md5_encode(String password) throws Exception{
        byte[] bytes = password.getBytes();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(bytes);
        bytes = md.digest();
        StringBuffer hexString = new StringBuffer();
        for(int i=0;i<bytes.length;i++){
            // Masking with 0xFF makes the signed byte non-negative, so byte -1 becomes ff rather
            // than ffffffff.
            hexString.append(Integer.toHexString(0xFF & bytes[i]));
        }

        return hexString.toString();
    }
}
