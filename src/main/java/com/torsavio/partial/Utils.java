/*
 * Holds static device and input checks. IsGoogleServicesAvailable tests Play Services and then a
 * host name lookup, and keeps a positive result for later calls. IsSystemRooted runs a series of
 * root checks and stops at the first that succeeds. CheckContinueNumber and CheckPasswordValid
 * check strings, returning "success" or a failure marker instead of throwing.
 */
package com.torsavio.partial;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torsavio.cloud.Tools;

import java.io.File;
import java.net.InetAddress;

public class Utils {
    @SuppressWarnings("UnusedAssignment")
    private Utils selfRef = this; //Dont remove it

    private Utils(){}

    /**
     * Once true, it stays true and later calls skip both checks. While false, every call repeats
     * them.
     */
    private static boolean _IsGooleServiceEnable = false;
    public static boolean IsGoogleServicesAvailable(Context context)
    {
        try {
            //0. GooglePlayService 開關確認
            if (_IsGooleServiceEnable == false) {
                int retCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                _IsGooleServiceEnable |= (retCode == ConnectionResult.SUCCESS);
                if (_IsGooleServiceEnable) {
                    //1. 確認能否解析 www.google.com
                    InetAddress inetAddress = InetAddress.getByName(System.getProperty("mycamview.google.host", "www.google.com"));
                    _IsGooleServiceEnable &= (inetAddress != null);
                } else {
                    Tools.Log_2.Print(3, "GooglePlayServicesAvailable Error Code : " + retCode);
                }
            }
        } catch (Exception ex) {
            // Any exception, including a failed host lookup, forces the result to false.
            _IsGooleServiceEnable = false;
        }
        Tools.Log_2.Print(_IsGooleServiceEnable ? 2 : 3, "GooglePlayServicesAvailable : " + _IsGooleServiceEnable);
        return _IsGooleServiceEnable;
    }

    /**
     * The checks run from cheapest to costliest and the method returns true at the first hit. The
     * command checks run only when rootCmdLevel is positive, and the other checks always run.
     */
    public static boolean IsSystemRooted(int rootCmdLevel)
    {
        boolean isTestKeys = false;
        boolean isCustomRom = false;
        boolean isFoundSuperuserAsset = false;
        boolean isRootFile = false;
        boolean isRooted = false;

        // 1. 測試是否是開發版
        try {
            final String tags = android.os.Build.TAGS;
            if (tags != null && tags.contains("test-keys")) {
                isTestKeys = true;
            } else {
                Tools.Log_2.Print(3, "Testing rooted method : test-keys --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isTestKeys) return true;

        // 2. 測試是否有第三方rom
        try {
            File superusenApk = new File("/system/app/Superuser.apk");
            if (superusenApk.exists()) {
                isCustomRom = true;
            } else {
                Tools.Log_2.Print(3, "Testing rooted method : Superuser.apk --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isCustomRom) return true;

        // 3. 测试su授权是否存在
        try {
            // Any one of these paths existing is enough to count as rooted.
            String[] su_paths = {
                    "/system/app/Superuser.apk",
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
                    "/su/bin/su"};

            for (String location : su_paths) {
                File suFile = new File(location);
                if (suFile.exists()) {
                    isRootFile = true;
                    break;
                }
            }

            if (!isRootFile) {
                Tools.Log_2.Print(3, "Testing rooted method : Files detect --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isRootFile) return true;

        // 4. 终端模拟器中执行which su
        try {
            // The test is the command's exit code: which exits with 0 only when it finds su.
            if (rootCmdLevel > 0 && Runtime.getRuntime().exec("/system/xbin/which su").waitFor() == 0) {
                isRooted = true;
            } else {
                Tools.Log_2.Print(3, "Testing rooted method : run command 1 --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isRooted) return true;

        try {
            // Tries the same command at another path, then with a bare name resolved by the
            // process environment.
            if (rootCmdLevel > 0 && !isRooted && Runtime.getRuntime().exec("/system/bin/which su").waitFor() == 0) {
                isRooted = true;
            } else {
                Tools.Log_2.Print(3, "Testing rooted method : run command 2 --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isRooted) return true;

        try {
            if (rootCmdLevel > 0 && !isRooted && Runtime.getRuntime().exec("which su").waitFor() == 0) {
                isRooted = true;
            } else {
                Tools.Log_2.Print(3, "Testing rooted method : run command 3 --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isRooted) return true;

        // 5. 读写系统启动盘
        try {
            File system = new File("/system");
            File systemBin = new File("/system/bin");
            File vendorBin = new File("/vendor/bin");
            File systemsys = new File("/sys");

            // The non-short-circuit | calls canWrite on all four directories before deciding.
            if (system.canWrite() | systemBin.canWrite() | vendorBin.canWrite() | systemsys.canWrite()) {
                isRooted = true;
            } else {
                Tools.Log_2.Print(3, "Testing rooted method : Dir writable detect --> FAIL");
            }
        } catch (Exception ex) {
        }
        if (isRooted) return true;

        Tools.Log_2.Print(3, "Detect device rooted : UNROOTED");

        return isRooted;
    }

    /**
     * Returns "fail" if any four adjacent characters step by exactly 1 up or down, such as "4321"
     * or "abcd", and "success" otherwise. Strings shorter than 4 skip the loop and pass. Null
     * input throws inside and yields "fail".
     */
    public static String CheckContinueNumber(String strContext)
    {
        String retResult = "success";
        char a1,a2,a3,a4;

        try{
            for(int i = 0 ;i < strContext.length()-3 ;i++)
            {
                a1 = strContext.charAt(i);
                a2 = strContext.charAt(i+1);
                if((a1-a2) == 1)
                {
                    a3 = strContext.charAt(i+2);
                    if((a2-a3) ==1)
                    {
                        a4 = strContext.charAt(i+3);
                        if((a3-a4) ==1)
                        {
                            retResult = "fail";
                            break;
                        }
                    }
                }
                // This runs even after a failed descending check, so each start position tests
                // both directions.
                if((a1-a2) == -1)
                {
                    a3 = strContext.charAt(i+2);
                    if((a2-a3) ==-1)
                    {
                        a4 = strContext.charAt(i+3);
                        if((a3-a4) ==-1)
                        {
                            retResult = "fail";
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            retResult = "fail";
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

        return retResult;
    }

    /**
     * Returns "success", the first disallowed character, "<2" for too few character types, a
     * 4-character run of one repeated character, or "???" when an exception occurs, such as a null
     * argument.
     */
    public static String CheckPasswordValid(String password, String excludeChars)
    {
        String result = "fail";
        boolean[] passwordChk = new boolean[3];
        int passwordTypeCount=0;
        String passwordNumberStr ="0123456789";
        String passwordLowCaseStr ="abcdefghijklmnopqrstuvwxyz";
        String passwordUpCaseStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String passwordSymbolStr = "-~`!@#%^*()_-+=|{}[].?/";

        try {
            for (int ii = 0; ii < passwordChk.length; ii++) passwordChk[ii] = false;
            // Removing excluded characters from the allowed sets makes any password using them
            // fail the character check below.
            if (excludeChars.length() > 0) {
                passwordNumberStr = "0123456789";
                passwordLowCaseStr = "abcdefghijklmnopqrstuvwxyz";
                passwordUpCaseStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                passwordSymbolStr = "-~`!@#%^*()_-+=|{}[].?/";

                for (int ii = 0; ii < excludeChars.length(); ii++)
                {
                    char exChar = excludeChars.charAt(ii);
                    passwordNumberStr = passwordNumberStr.replace("" + exChar, "");
                    passwordLowCaseStr = passwordLowCaseStr.replace("" + exChar, "");
                    passwordUpCaseStr = passwordUpCaseStr.replace("" + exChar, "");
                    passwordSymbolStr = passwordSymbolStr.replace("" + exChar, "");
                }
            }

            String password_OK = passwordNumberStr +  passwordLowCaseStr  + passwordUpCaseStr + passwordSymbolStr;
            for(int i = 0; i < password.length(); i++)
            {
                char passwordChar = password.charAt(i);
                // Characters outside the remaining sets are rejected, except '$', which is allowed
                // separately and counts as a symbol.
                if((password_OK.indexOf(passwordChar)<0)&&(passwordChar!='$'))
                {
                    result = ""+password.substring(i,i+1);
                    return result;
                }
                else
                {
                    // There are three types: digits, letters and symbols. Upper-case and
                    // lower-case letters both set the letter slot, so "abcDEF" counts as one type.
                    if(!passwordChk[0] &&  passwordNumberStr.indexOf(passwordChar)>=0) {
                        passwordChk[0] = true;
                    }

                    if(!passwordChk[1] && passwordLowCaseStr.indexOf(passwordChar)>=0) {
                        passwordChk[1] = true;
                    }

                    if(!passwordChk[1] && passwordUpCaseStr.indexOf(passwordChar)>=0) {
                        passwordChk[1] = true;
                    }

                    if(!passwordChk[2] && passwordSymbolStr.indexOf(passwordChar)>=0){
                        passwordChk[2] = true;
                    }

                    if(!passwordChk[2] && passwordChar == (char)36) {
                        passwordChk[2] = true;
                    }
                }
            }
            for(int ii = 0; ii < passwordChk.length; ii++) {
                if (passwordChk[ii]) passwordTypeCount++;
            }

            // For example, "abc12" has letters and digits, which makes 2 types and passes.
            // "abcdef" has 1 type and returns "<2".
            if(passwordTypeCount<2)
            {
                result ="<2";
                Tools.Log_2.Print(4,"Password type less 2");
                return result;
            }

            for(int i=0;i<password_OK.length();i++)
            {
                // Builds four copies of the i-th allowed character. For example, "aa1aaaa" returns
                // "aaaa".
                String strCTF ="0000".replaceAll("0", password_OK.substring(i,i+1));
                if(password.indexOf(strCTF)> -1)
                {
                    Tools.Log_2.Print(4, "Password char repeat 4 times : " + strCTF);
                    result = strCTF;
                    return result;
                }
            }
            // '$' is not in the allowed sets, so the repeat loop above cannot catch a run of it,
            // and it is checked here.
            String tempPass = "$$$$";
            if(password.indexOf(tempPass)> -1)
            {
                Tools.Log_2.Print(4, "Password char continue : $");
                result = tempPass;
                return result;
            }

            result = "success";
        }
        catch(Exception ex)
        {
            result = "???";
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

        return result;
    }

    public static String CheckPasswordValid(String password)
    {
        // With no excluded characters, every character in the four built-in sets is allowed.
        return CheckPasswordValid(password, "");
    }

}
