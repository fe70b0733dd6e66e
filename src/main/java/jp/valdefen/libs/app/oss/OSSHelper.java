/*
 * Shows or returns open-source license texts stored as two raw resources: a metadata list and one
 * combined license file. init must be called with a Context first, since both other methods read
 * the static context field. getOSSLicenseNative reads metadata lines giving a byte offset, a
 * length and a name. It copies each of those byte ranges out of the combined license resource and
 * returns the name-to-text map as a JSON string.
 */
package jp.valdefen.libs.app.oss;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * OSS機能の表示
 */
public class OSSHelper {

    /**
     * Set by init and read by both other methods.
     */
    private static Context context = null;
    public static void init(Context context) {
        OSSHelper.context = context;
    }

    /***
     * Google OSSライセンス画面表示
     */
    public static void showOSSLicenseNative() {
        Intent intent = new Intent(context, OssLicensesMenuActivity.class);
        context.startActivity(intent);
    }

    public static String getOSSLicenseNative() {
        // getIdentifier returns 0 when no raw resource has that name, and the method then returns
        // an empty string instead of JSON.
        final int metadata = context.getResources().getIdentifier("third_party_license_metadata",
                "raw", context.getPackageName());
        if (metadata == 0) {
            return "";
        }

        final int licensefiles = context.getResources().getIdentifier("third_party_licenses",
                "raw", context.getPackageName());
        if (licensefiles == 0) {
            return "";
        }

        HashMap<String, String> ossLicense = new HashMap<String, String>();
        InputStream metaStream = null;
        InputStream licenseStream = null;
        Scanner scanner = null;
        DataInputStream dataStream = null;
        int bytePos = 0;

        // Build a map between filenames and the corresponding license.
        try {
            metaStream = context.getResources().openRawResource(metadata);
            scanner = new Scanner(metaStream);
            // Matches lines such as 120:3450 SomeLibrary, where group 1 is the byte offset, group
            // 2 the length and group 3 the name.
            final Pattern metaPattern = Pattern.compile("(\\d+):(\\d+)\\s+(.*)");
            licenseStream = context.getResources().openRawResource(licensefiles);
            dataStream = new DataInputStream(new BufferedInputStream(licenseStream));

            // findInLine searches only the current line, so the first line that does not match
            // ends the loop and the entries read so far are returned.
            while (scanner.findInLine(metaPattern) != null) {
                MatchResult metaMatch = scanner.match();

                int start = Integer.parseInt(metaMatch.group(1));

                int length = Integer.parseInt(metaMatch.group(2));
                String filename = metaMatch.group(3);

                byte[] licenseBytes = new byte[length];

                try {
                    // Skip forward to the start offset of this license, if needed.
                    while (bytePos < start) {
                        // The stream only moves forward, so bytePos records how far it has read;
                        // an entry whose start lies before bytePos gets no skip and is read from
                        // the current position.
                        int toSkip = start - bytePos;
                        byte[] temp = new byte[toSkip];
                        int read = dataStream.read(temp, 0, toSkip);
                        if (read == -1) {
                            // End of data stops the skip loop, and the read below then fails.
                            break;
                        }

                        bytePos += read;
                    }
                    // readFully waits for all length bytes. A file that ends sooner throws
                    // EOFException, and the entries read before it stay in the result.
                    dataStream.readFully(licenseBytes, 0, length);
                    // Advances the position past this entry so the next offset is compared against
                    // it.
                    bytePos += length;
                    // A duplicate name replaces the earlier text.
                    ossLicense.put(filename, new String(licenseBytes, "UTF8"));
                } catch (IndexOutOfBoundsException ex) {
                    // We had too many bytes to read, even though we don't know if
                    // we had that many left
                    ex.printStackTrace();
                } catch (IOException e) {
                    // Unable to read the license file.
                    e.printStackTrace();
                }

                // Moves to the next metadata line; when none is left the loop ends.
                if (scanner.hasNextLine()) {
                    scanner.nextLine();
                } else {
                    break;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing the Scanner also closes the metadata stream it reads, so only one of the two
            // is closed.
            if (scanner != null) {
                scanner.close();
            } else if (metaStream != null) {
                try {
                    metaStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closing the DataInputStream also closes the buffered and raw streams it wraps.
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (licenseStream != null) {
                try {
                    licenseStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Each name becomes a key with its license text as the value; an empty map gives {}.
        JSONObject jsonObject = new JSONObject(ossLicense);
        return jsonObject.toString();
    }

}
