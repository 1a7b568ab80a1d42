/*
 * Optionally sets the runtime image, then lists the board's images and marks the active one. A
 * config is built only when there are exactly three arguments and the command is rtimg. Otherwise
 * null is passed to setRtConfig, and the config it returns is still used to find the active image.
 */
package org.quanovik.clbv2.tools;

import org.quanovik.clbv2.remote.CmdSystem;
import org.quanovik.clbv2.remote.Control;

public class ImageTool {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("imgtool <ip> [<cmd> <args>]");
			System.out.println("  where <cmd> can be:");
			System.out.println("    rtimg <#>      - Set the runtime image (1..3).");
		}
		else {
			try {
				final Control ctrl = new Control(args[0]);
				
				try {
					CmdSystem.RtConfig rtCfg = null;

					if (args.length == 3) {
						if (args[1].equals("rtimg")) {
							int i = Integer.parseInt(args[2]);
							
							// Accepts 1, 2 or 3; a value such as 0 or 4 throws, and the finally
							// block still closes the control.
							if (i > 0 && i < 4) {
								rtCfg = new CmdSystem.RtConfig();
								rtCfg.rtImage = (short) i;
							}
							else throw new RuntimeException("Image number must be 1..3");
						}
						else throw new RuntimeException(String.format("Unknown command: %s", args[1]));
					}
					
					rtCfg = ctrl.sys.setRtConfig(rtCfg).get();
					
					final CmdSystem.ImageInfo[] imgInfoList = ctrl.sys.getImageInfo().get();
					
					System.out.println("Pos Hw-Rev   Sw-Rev   Type");
					System.out.println("--- -------- -------- -----------");
					
					for (CmdSystem.ImageInfo imgInfo : imgInfoList) {
						// The active image is the one whose index equals rtImage in the config the
						// board returned, not the one that was sent.
						String dflt = imgInfo.idx == rtCfg.rtImage ? "(active)" : "";
						System.out.printf("#%d: %08x %08x %s %s\n", imgInfo.idx, imgInfo.hwRev, imgInfo.swRev, typeToName(imgInfo.type), dflt);
					}
					
				}
				finally {
					ctrl.close();
				}
			}
			catch (Exception e) {
				System.out.println("Failed!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Codes without a name print as their number, so an unnamed code 9 prints as "Type 9".
	 */
	private static String typeToName(short type) {
		switch (type) {
		case CmdSystem.ImageInfo.IMGTYPE_NONE:
			return "None";
		case CmdSystem.ImageInfo.IMGTYPE_UNKNOWN:
			return "Unknown";
		case CmdSystem.ImageInfo.IMGTYPE_GOLDEN:
			return "Golden";
		case CmdSystem.ImageInfo.IMGTYPE_RUNTIME:
			return "Runtime";
		case CmdSystem.ImageInfo.IMGTYPE_BASE:
			return "Base";
		case CmdSystem.ImageInfo.IMGTYPE_CALIB:
			return "Calibration";
		default:
			return String.format("Type %d", type);
		}
	}
}
