/*
 * Exposes a native encoding routine from libSignEnc.so, which the static block loads once at class
 * initialization, through the static SignEncJar helper.
 */
package kr.co.elviren.signenc;

public class SignEnc
{

    public native int GetEncData(byte[] sParamData, byte[] sParamEnc);

    static
    {
        if ( new NativeLoader().load( "libSignEnc.so" ) ) {
            System.out.println("Module Load Success!");
        } else {
            System.out.println("Module Load Fail!");
        }
    }

    public static int     SignEncJar(byte[] sParamData, byte[] sParamEnc)
    {
        SignEnc sigenc = new SignEnc();

        return sigenc.GetEncData(sParamData, sParamEnc);
    }

}
