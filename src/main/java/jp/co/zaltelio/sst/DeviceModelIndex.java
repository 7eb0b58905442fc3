/*
 * Maps the device's Build.MODEL string to a fixed integer index through one chain of exact,
 * case-sensitive string comparisons, and returns -1 for any model not listed. A few indices are
 * reached by either of two model strings, and the first branch that matches decides the result.
 * Every returned value is either -1 or a number from 0 to 171.
 */
package jp.co.zaltelio.sst;

import android.os.Build;

/**
 * 端末モデルのインデックス
 */
public class DeviceModelIndex {
	/**
	 * Static and stateless: each call re-reads Build.MODEL and walks the chain from the top, so an
	 * unknown model is compared against every listed string before reaching the fallback.
	 */
	public static int detectDeviceIndex()
	{
    	// Every branch, the final else included, assigns modelIndex, so this starting value is
    	// never what gets returned.
    	int modelIndex = 1;

    	// Tests run top to bottom and stop at the first equal string; only exact characters count,
    	// so a difference in case or an extra space falls through to -1.
    	if (Build.MODEL.equals("SO-01B")) {
    		modelIndex = 0;
    	} else if(Build.MODEL.equals("SC-02B") || Build.MODEL.equals("Galaxy")) {
    		modelIndex = 1;
    	} else if(Build.MODEL.equals("SC-01C")) {
    		modelIndex = 2;
    	} else if(Build.MODEL.equals("SH-03C")) {
    		modelIndex = 3;
    	} else if(Build.MODEL.equals("T-01C")) {
    		modelIndex = 4;
    	} else if(Build.MODEL.equals("IS03")) {
    		modelIndex = 5;
    	} else if(Build.MODEL.equals("IS06")) {
    		modelIndex = 6;
    	} else if(Build.MODEL.equals("X06HT") || Build.MODEL.equals("HTC Desire")) {
    		modelIndex = 7;
    	} else if(Build.MODEL.equals("001HT") || Build.MODEL.equals("Desire HD")) {
    		modelIndex = 8;
    	} else if(Build.MODEL.equals("SBM003SH")) {
    		modelIndex = 9;
    	} else if(Build.MODEL.equals("001DL") || Build.MODEL.equals("Dell Streak")) {
    		modelIndex = 10;
    	} else if(Build.MODEL.equals("SBM005SH")) {
    		modelIndex = 11;
    	} else if(Build.MODEL.equals("Nexus S")) {
    		modelIndex = 12;
        } else if(Build.MODEL.equals("SO-01C")) {
            modelIndex = 13;
        } else if(Build.MODEL.equals("PC36100")) {
            modelIndex = 14;
        } else if(Build.MODEL.equals("N-04C")) {
            modelIndex = 15;
        } else if(Build.MODEL.equals("IS04")) {
            modelIndex = 16;
        } else if(Build.MODEL.equals("IS05")) {
            modelIndex = 17;
    	} else if(Build.MODEL.equals("L-06C")) {
    		modelIndex = 18;
    	} else if(Build.MODEL.equals("SH-13C")) {
    		modelIndex = 19;
    	} else if(Build.MODEL.equals("F-12C")) {
    		modelIndex = 20;
    	} else if(Build.MODEL.equals("P-07C")) {
    		modelIndex = 21;
    	}  else if(Build.MODEL.equals("SBM009SH")) {
    		modelIndex = 22;
    	} else if(Build.MODEL.equals("SO-03C")) {
    		modelIndex = 23;
    	} else if(Build.MODEL.equals("N-06C")) {
    		modelIndex = 24;
    	} else if(Build.MODEL.equals("SH-12C")) {
    		modelIndex = 25;
    	} else if(Build.MODEL.equals("SO-02C")) {
    		modelIndex = 26;
    	} else if(Build.MODEL.equals("SO-01C")) {
    		modelIndex = 27;
    	} else if(Build.MODEL.equals("L-07C")) {
    		modelIndex = 28;
    	} else if(Build.MODEL.equals("SC-02C")) {
    		modelIndex = 29;
    	} else if(Build.MODEL.equals("IS11S")) {
    		modelIndex = 30;
    	} else if(Build.MODEL.equals("IS12SH")) {
    		modelIndex = 31;
    	} else if(Build.MODEL.equals("DM009SH")) {
    		modelIndex = 32;
    	} else if(Build.MODEL.equals("IS11SH")) {
    		modelIndex = 33;
    	} else if(Build.MODEL.equals("INFOBAR A01")) {
    		modelIndex = 34;
    	} else if(Build.MODEL.equals("IS11CA")) {
    		modelIndex = 35;
    	} else if(Build.MODEL.equals("SBM006SH")) {
    		modelIndex = 36;
    	} else if(Build.MODEL.equals("IS11T")) {
    		modelIndex = 37;
    	} else if(Build.MODEL.equals("007HW")) {
    		modelIndex = 38;
    	} else if(Build.MODEL.equals("IS11PT")) {
    		modelIndex = 39;
    	} else if(Build.MODEL.equals("SBM007SH")) {
    		modelIndex = 40;
    	} else if(Build.MODEL.equals("003P")) {
    		modelIndex = 41;
    	} else if(Build.MODEL.equals("008Z")) {
    		modelIndex = 42;
    	} else if(Build.MODEL.equals("SBM009SHY")) {
    		modelIndex = 43;
    	} else if(Build.MODEL.equals("SBM007SHK")) {
    		modelIndex = 44;
    	} else if(Build.MODEL.equals("SBM007SHK")) {
    		modelIndex = 44;
    	} else if(Build.MODEL.equals("ISW11M")) {
    		modelIndex = 45;
    	} else if(Build.MODEL.equals("ISW12HT")) {
    		modelIndex = 46;
        } else if(Build.MODEL.equals("DM010SH")) {
            modelIndex = 47;
        } else if (Build.MODEL.equals("P-01D")) {
            modelIndex = 48;
        } else if (Build.MODEL.equals("T-01D")) {
            modelIndex = 49;
        } else if (Build.MODEL.equals("IS13SH")) {
        	modelIndex = 50;
        } else if (Build.MODEL.equals("SBM101SH")) {
        	modelIndex = 51;
        } else if (Build.MODEL.equals("SC-03D")) {
        	modelIndex = 52;
        } else if (Build.MODEL.equals("F-03D")) {
            modelIndex = 53;
        } else if (Build.MODEL.equals("ISW11K")) {
        	modelIndex = 54;
        } else if(Build.MODEL.equals("Galaxy Nexus")) {
        	modelIndex = 55;
        } else if(Build.MODEL.equals("SH-01D")) {
        	modelIndex = 56;
        } else if (Build.MODEL.equals("SO-01D")) {
        	modelIndex = 57;
        } else if (Build.MODEL.equals("SH-02D")) {
        	modelIndex = 58;
        } else if (Build.MODEL.equals("N-01D")) {
        	modelIndex = 59;
        } else if (Build.MODEL.equals("L-01D")) {
        	modelIndex = 60;
        } else if (Build.MODEL.equals("SBM102SH")) {
        	modelIndex = 61;
        } else if (Build.MODEL.equals("ISW11F")) {
        	modelIndex = 62;
        } else if (Build.MODEL.equals("F-05D")) {
            modelIndex = 63;
        } else if (Build.MODEL.equals("P-02D")) {
        	modelIndex = 64;
        } else if (Build.MODEL.equals("IS11N")) {
        	modelIndex = 65;
        } else if (Build.MODEL.equals("IS12F")) {
            modelIndex = 66;
        } else if (Build.MODEL.equals("009Z")) {
        	modelIndex = 67;
        } else if (Build.MODEL.equals("IS14SH")) {
            modelIndex = 68;
        } else if (Build.MODEL.equals("101P")) {
            modelIndex = 69;
        } else if (Build.MODEL.equals("SBM103SH")) {
            modelIndex = 70;
        } else if (Build.MODEL.equals("101N")) {
            modelIndex = 71;
        } else if (Build.MODEL.equals("ISW11SC")) {
            modelIndex = 72;
        } else if (Build.MODEL.equals("IS11LG")) {
        	modelIndex = 73;
        } else if (Build.MODEL.equals("DM011SH")) {
            modelIndex = 74;
        } else if (Build.MODEL.equals("L-02D")) {
            modelIndex = 75;
        } else if (Build.MODEL.equals("101K")) {
            modelIndex = 76;
        } else if (Build.MODEL.equals("INFOBAR C01")) {
            modelIndex = 77;
        } else if (Build.MODEL.equals("SH-04D")) {
            modelIndex = 78;
        } else if (Build.MODEL.equals("N-04D")) {
            modelIndex = 79;
        } else if (Build.MODEL.equals("DM012SH")) {
            modelIndex = 80;
        } else if (Build.MODEL.equals("F-08D")) {
            modelIndex = 81;
        } else if (Build.MODEL.equals("SBM104SH")) {
            modelIndex = 83;
        } else if (Build.MODEL.equals("SO-02D")) {
            modelIndex = 82;
        } else if (Build.MODEL.equals("N-05D")) {
            modelIndex = 84;
        } else if (Build.MODEL.equals("IS12M")) {
            modelIndex = 85;
        } else if (Build.MODEL.equals("101DL")) {
            modelIndex = 86;
        } else if (Build.MODEL.equals("IS12S")) {
            modelIndex = 87;
        } else if (Build.MODEL.equals("SO-03D")) {
            modelIndex = 88;
        } else if (Build.MODEL.equals("P-05D")) {
            modelIndex = 89;
        } else if (Build.MODEL.equals("SH-06D")) {
            modelIndex = 90;
        } else if (Build.MODEL.equals("102P")) {
            modelIndex = 91;
        } else if (Build.MODEL.equals("P-04D")) {
            modelIndex = 92;
        } else if (Build.MODEL.equals("SC-05D")) {
            modelIndex = 93;
        } else if (Build.MODEL.equals("ISW13HT")) {
            modelIndex = 94;
        } else if (Build.MODEL.equals("URBANO PROGRESSO")) {
            modelIndex = 95;
        } else if (Build.MODEL.equals("SH-07D")) {
            modelIndex = 96;
        } else if (Build.MODEL.equals("F-09D")) {
            modelIndex = 97;
        } else if (Build.MODEL.equals("SC-06D")) {
            modelIndex = 98;
        } else if (Build.MODEL.equals("ISW16SH")) {
            modelIndex = 99;
        } else if (Build.MODEL.equals("SH-06DNERV")) {
            modelIndex = 100;
        } else if (Build.MODEL.equals("L-05D")) {
            modelIndex = 101;
        } else if (Build.MODEL.equals("SH-09D")) {
            modelIndex = 102;
        } else if (Build.MODEL.equals("IS15SH")) {
            modelIndex = 103;
        } else if (Build.MODEL.equals("SBM106SH")) {
            modelIndex = 104;
        } else if (Build.MODEL.equals("P-06D")) {
            modelIndex = 105;
        } else if (Build.MODEL.equals("N-07D")) {
            modelIndex = 106;
        } else if (Build.MODEL.equals("SBM102SH2")) {
            modelIndex = 107;
        } else if (Build.MODEL.equals("SBM107SH")) {
            modelIndex = 108;
        } else if (Build.MODEL.equals("F-10D")) {
            modelIndex = 109;
        } else if (Build.MODEL.equals("ISW13F")) {
            modelIndex = 110;
        } else if (Build.MODEL.equals("IS17SH")) {
            modelIndex = 111;
        } else if (Build.MODEL.equals("T-02D")) {
            modelIndex = 112;
        } else if (Build.MODEL.equals("101F")) {
            modelIndex = 113;
        } else if (Build.MODEL.equals("F-12D")) {
            modelIndex = 114;
        } else if (Build.MODEL.equals("L-06D")) {
            modelIndex = 115;
        } else if (Build.MODEL.equals("SO-04D")) {
            modelIndex = 116;
        } else if (Build.MODEL.equals("P-07D")) {
            modelIndex = 117;
        } else if (Build.MODEL.equals("SO-05D")) {
            modelIndex = 118;
        } else if (Build.MODEL.equals("F-11D")) {
            modelIndex = 119;
        } else if (Build.MODEL.equals("SH-10D")) {
            modelIndex = 120;
        } else if (Build.MODEL.equals("L-06DJOJO")) {
            modelIndex = 121;
        } else if (Build.MODEL.equals("SBM107SHB")) {
            modelIndex = 122;
        } else if (Build.MODEL.equals("WX04K")) {
            modelIndex = 123;
        } else if (Build.MODEL.equals("SH-01E")) {
            modelIndex = 124;
        } else if (Build.MODEL.equals("201HW")) {
            modelIndex = 125;
        } else if (Build.MODEL.equals("L-01E")) {
            modelIndex = 126;
        } else if (Build.MODEL.equals("201M")) {
            modelIndex = 127;
        } else if (Build.MODEL.equals("LGL21")) {
            modelIndex = 128;
        } else if (Build.MODEL.equals("PTL21")) {
            modelIndex = 129;
        } else if (Build.MODEL.equals("SOL21")) {
            modelIndex = 130;
        } else if (Build.MODEL.equals("SHL21")) {
            modelIndex = 131;
        } else if (Build.MODEL.equals("CAL21")) {
            modelIndex = 132;
        } else if (Build.MODEL.equals("FJL21")) {
            modelIndex = 133;
        } else if (Build.MODEL.equals("SCL21")) {
            modelIndex = 134;
        } else if (Build.MODEL.equals("KYL21")) {
            modelIndex = 135;
        } else if (Build.MODEL.equals("SO-01E")) {
            modelIndex = 136;
        } else if (Build.MODEL.equals("SC-02E")) {
            modelIndex = 137;
        } else if (Build.MODEL.equals("HW-01E")) {
            modelIndex = 138;
        } else if (Build.MODEL.equals("F-04E")) {
            modelIndex = 139;
        } else if (Build.MODEL.equals("SH-02E")) {
            modelIndex = 140;
        } else if (Build.MODEL.equals("N-02E")) {
            modelIndex = 141;
        } else if (Build.MODEL.equals("SC-03E")) {
            modelIndex = 142;
        } else if (Build.MODEL.equals("SH-01EVW")) {
            modelIndex = 143;
        } else if (Build.MODEL.equals("HTL21")) {
            modelIndex = 144;
        } else if (Build.MODEL.equals("N-03E")) {
            modelIndex = 145;
        } else if (Build.MODEL.equals("DM013SH")) {
            modelIndex = 146;
        } else if (Build.MODEL.equals("L-02E")) {
            modelIndex = 147;
        } else if (Build.MODEL.equals("F-03E")) {
            modelIndex = 148;
        } else if (Build.MODEL.equals("SBM200SH")) {
            modelIndex = 149;
        } else if (Build.MODEL.equals("PadFone 2")) {
            modelIndex = 150;
        } else if (Build.MODEL.equals("SH-04E")) {
            modelIndex = 151;
        } else if (Build.MODEL.equals("201K")) {
            modelIndex = 152;
        } else if (Build.MODEL.equals("P-02E")) {
            modelIndex = 153;
        } else if (Build.MODEL.equals("SO-02E")) {
            modelIndex = 154;
        } else if (Build.MODEL.equals("HTX21")) {
            modelIndex = 155;
        } else if (Build.MODEL.equals("201F")) {
            modelIndex = 156;
        } else if (Build.MODEL.equals("F-02E")) {
            modelIndex = 157;
        } else if (Build.MODEL.equals("N-04E")) {
            modelIndex = 158;
        } else if (Build.MODEL.equals("DM014SH")) {
            modelIndex = 159;
        } else if (Build.MODEL.equals("SBM203SH")) {
            modelIndex = 160;
        } else if (Build.MODEL.equals("L-04E")) {
            modelIndex = 161;
        } else if (Build.MODEL.equals("N-05E")) {
            modelIndex = 162;
        } else if (Build.MODEL.equals("SO-04E")) {
            modelIndex = 163;
        } else if (Build.MODEL.equals("HW-03E")) {
            modelIndex = 164;
        } else if (Build.MODEL.equals("SC-04E")) {
            modelIndex = 165;
        } else if (Build.MODEL.equals("SH-06E")) {
            modelIndex = 166;
        } else if (Build.MODEL.equals("SOL22")) {
            modelIndex = 167;
        } else if (Build.MODEL.equals("HTL22")) {
            modelIndex = 168;
        } else if (Build.MODEL.equals("F-06E")) {
            modelIndex = 169;
        } else if (Build.MODEL.equals("P-03E")) {
            modelIndex = 170;
        } else if (Build.MODEL.equals("N-06E")) {
            modelIndex = 171;
        } else
        {
        	/// another
        	modelIndex = -1;
        }
        return modelIndex;
	}
}
