/*
 * Holds one scanned package's details plus two independent bit sets: pkgFlgs for safety and
 * install status, and pkgCats for permission categories. Each setter ORs its mask in when given
 * true and ANDs the inverted mask when given false, so other bits stay put. Each getter tests that
 * the masked bits equal the mask. Because every constant is a distinct power of two, several
 * states can coexist in one int.
 */
package com.garsaza.SecondPhoneText;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ScanPkgItem {
    private static final String TAG = "PkgScanInfo";
    
    /**
     * Status bits for pkgFlgs; the values 1 through 64 occupy bits 0 to 6.
     */
    public static int SAFE = 1;
    public static int UNKNOWN = 2;
    public static int UNSAFE = 4;
    public static int UNKNOWN_HIGH_RISK = 8;
    public static int USR_SAFE = 16; //if user set safe
    public static int USR_UNSAFE = 32; //if user set unsafe
    public static int NEW_INSTALL = 64;
    
    /**
     * Category bits reuse the same values but live in pkgCats, so they never collide with the
     * status bits.
     */
    public static int CATEGORY_SMS = 1;
    public static int CATEGORY_PHONE = 2;
    public static int CATEGORY_LOC = 4;
    public static int CATEGORY_EMAIL = 8;
    public static int CATEGORY_CAMERA = 16;
    public static int CATEGORY_MIC = 32;
    public static int CATEGORY_FILES = 64;
    
    public Drawable icon;
    /**
     * These package-private fields start at zero or null; within this class only the setters below
     * change pkgFlgs and pkgCats.
     */
    PackageInfo pkgPerms;
    int pkgFlgs = 0;
    int versionCode = 0;
    int pkgCats = 0;
    
    public int recPriority = 0;

    public String appName = "";
    public String pkgName = "";
    public String versionName = "";
    public String permFound = "";
    public String reqPermFound = "";
    public String filtersFound = "";
  
    long installDt = 0L;
    
    /**
     * Logs name, package, version name and version code as one tab-separated line.
     */
    public void print() {
    	String line = appName + "\t" + pkgName + '\t' 
    			+ versionName + '\t' + versionCode;
    	
    	Log.i(TAG, line);

   }
    
    public void setCategoryFiles(boolean file_risk)
    {
        if (file_risk) {
            // Example: pkgCats 1 (SMS) becomes 1 | 64 = 65.
            pkgCats |= CATEGORY_FILES;
        }
        else {
            // Clearing: 65 & ~64 = 1, leaving the SMS bit untouched.
            pkgCats &= ~CATEGORY_FILES;
        }    	
    }

    public boolean isCategoryFiles()
    {
        // Equality with the mask works the same as a nonzero test here, since each mask has
        // exactly one bit.
        return (pkgCats & CATEGORY_FILES) == CATEGORY_FILES;
    } 
    
    public void setCategoryMic(boolean mic_risk)
    {
        if (mic_risk) {
            pkgCats |= CATEGORY_MIC;
        }
        else {
            pkgCats &= ~CATEGORY_MIC;
        }    	
    }

    public boolean isCategoryMic()
    {
        // Same pattern: with pkgCats 0, setCategoryMic(true) gives 32 and this returns true.
        return (pkgCats & CATEGORY_MIC) == CATEGORY_MIC;
    }     
    
    public void setCategoryCamera(boolean camera_risk)
    {
        if (camera_risk) {
            pkgCats |= CATEGORY_CAMERA;
        }
        else {
            pkgCats &= ~CATEGORY_CAMERA;
        }    	
    }

    public boolean isCategoryCamera()
    {
        return (pkgCats & CATEGORY_CAMERA) == CATEGORY_CAMERA;
    }     

    public void setCategoryEmail(boolean email_risk)
    {
        if (email_risk) {
            pkgCats |= CATEGORY_EMAIL;
        }
        else {
            pkgCats &= ~CATEGORY_EMAIL;
        }    	
    }

    public boolean isCategoryEmail()
    {
        return (pkgCats & CATEGORY_EMAIL) == CATEGORY_EMAIL;
    }  
    
    public void setCategoryLocation(boolean loc_risk)
    {
        if (loc_risk) {
            pkgCats |= CATEGORY_LOC;
        }
        else {
            pkgCats &= ~CATEGORY_LOC;
        }    	
    }

    public boolean isCategoryLocation()
    {
        return (pkgCats & CATEGORY_LOC) == CATEGORY_LOC;
    }   

    public void setCategoryPhone(boolean phone_risk)
    {
        if (phone_risk) {
            pkgCats |= CATEGORY_PHONE;
        }
        else {
            pkgCats &= ~CATEGORY_PHONE;
        }    	
    }

    public boolean isCategoryPhone()
    {
        return (pkgCats & CATEGORY_PHONE) == CATEGORY_PHONE;
    }      
    
    public void setCategorySMS(boolean sms_risk)
    {
        if (sms_risk) {
            pkgCats |= CATEGORY_SMS;
        }
        else {
            pkgCats &= ~CATEGORY_SMS;
        }    	
    }

    public boolean isCategorySMS()
    {
        return (pkgCats & CATEGORY_SMS) == CATEGORY_SMS;
    }    
    
    public void setNewInstall(boolean new_install)
    {
        if (new_install) {
            // NEW_INSTALL sits in pkgFlgs next to the safety bits, not in pkgCats.
            pkgFlgs |= NEW_INSTALL;
        }
        else {
            pkgFlgs &= ~NEW_INSTALL;
        }    	
    }

    public boolean isNewInstall()
    {
        return (pkgFlgs & NEW_INSTALL) == NEW_INSTALL;
    }
    
    public void setSafe(boolean safe)
    {
        // Setting SAFE leaves UNSAFE, UNKNOWN and the user bits as they were; no setter clears a
        // conflicting bit.
        if (safe) {
            pkgFlgs |= SAFE;
        }
        else {
            pkgFlgs &= ~SAFE;
        }    	
    }

    public boolean isSafe()
    {
        return (pkgFlgs & SAFE) == SAFE;
    }
    
    public void setUserSafe(boolean usr_safe)
    {
        // USR_SAFE and USR_UNSAFE are separate bits, so both can be set at once; callers must
        // decide which one wins.
        if (usr_safe) {
            pkgFlgs |= USR_SAFE;
        }
        else {
            pkgFlgs &= ~USR_SAFE;
        }    	
    }

    public boolean isUserSafe()
    {
        return (pkgFlgs & USR_SAFE) == USR_SAFE;
    }    
    

    public void setUserUnsafe(boolean usr_unsafe)
    {
        if (usr_unsafe) {
            pkgFlgs |= USR_UNSAFE;
        }
        else {
            pkgFlgs &= ~USR_UNSAFE;
        }    	
    }

    public boolean isUserUnsafe()
    {
        return (pkgFlgs & USR_UNSAFE) == USR_UNSAFE;
    }    
        
    public void setUnknown(boolean unknown)
    {
        if (unknown) {
            pkgFlgs |= UNKNOWN;
        }
        else {
            pkgFlgs &= ~UNKNOWN;
        }    	
    }

    public boolean isUnknown()
    {
        return (pkgFlgs & UNKNOWN) == UNKNOWN;
    }    

    public void setHighRisk(boolean high_risk)
    {
        // The high-risk bit is 8, independent of UNKNOWN (2); marking high risk does not set
        // UNKNOWN.
        if (high_risk) {
            pkgFlgs |= UNKNOWN_HIGH_RISK;
        }
        else {
            pkgFlgs &= ~UNKNOWN_HIGH_RISK;
        }    	
    }

    public boolean isHighRisk()
    {
        return (pkgFlgs & UNKNOWN_HIGH_RISK) == UNKNOWN_HIGH_RISK;
    }    
    
    public void setUnsafe(boolean unsafe)
    {
        if (unsafe) {
            pkgFlgs |= UNSAFE;
        }
        else {
            pkgFlgs &= ~UNSAFE;
        }    	
    }

    public boolean isUnsafe()
    {
        // Reports only the UNSAFE bit; USR_UNSAFE is read by isUserUnsafe.
        return (pkgFlgs & UNSAFE) == UNSAFE;
    }    
    
    
}
