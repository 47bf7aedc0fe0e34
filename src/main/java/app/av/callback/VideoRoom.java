package app.av.callback;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;

/**
 * Immutable description of a hostable video room, built from server JSON by fromJson.
 */
public class VideoRoom {

    // available options for Video Room optimization settings
    public enum VideoRoomOptimization {
        SHARPNESS,      // optimize for resolution
        MOTION          // optimize for smoother motions
    }

    public final String roomId;        // uniquely identify a video room
    public final String description;   // for user's to understand the room better
    public final String name;          // simple name for the room
    public final VideoRoomOptimization optimization;   // the room setup option when the meeting is hosted
    public final int lineRate;     // preferred line rate when the meeting is hosted

    public VideoRoom(String roomId, String roomPasscode, String desc, String name, VideoRoomOptimization opt, int lineRate) {
        this.roomId = roomId;
        this.description = desc;
        this.name = name;
        this.optimization = opt;
        this.lineRate = lineRate;
    }

    /**
     * Missing top-level fields become "" through optString. Optimization defaults to SHARPNESS and
     * line rate to 0, and both stay so when DETAILS is missing or malformed.
     */
    public static VideoRoom fromJson(JSONObject videoRoomJSON) {
        String rName = videoRoomJSON.optString("NAME");
        String rID = videoRoomJSON.optString("ID");
        String rDesc = videoRoomJSON.optString("DESC");
        String rPswrd = videoRoomJSON.optString("PASSCODE");
        // set default optimization value
        VideoRoomOptimization opt = VideoRoomOptimization.SHARPNESS;
        int lineRate = 0;

        try {
            JSONArray roomDetails = videoRoomJSON.getJSONArray("DETAILS");
            // Values read before a malformed entry are kept, since the exception only ends the
            // loop. Later entries with the same Name overwrite earlier ones.
            for(int i = 0; i < roomDetails.length(); i++) {
                JSONObject oneDetail = (JSONObject)roomDetails.get(i);
                String param = oneDetail.getString("Name");
                if (param.equals("Video Resolution")) {
                    // get the optimization settings for the Video Room such as "MOTION" or "SHARPNESS"
                    String optString = oneDetail.getString("Value");
                    // An unrecognised value leaves the optimization unchanged.
                    if (optString.equals("SHARPNESS")) {
                        opt = VideoRoomOptimization.SHARPNESS;
                    } else if (optString.equals("MOTION")) {
                        opt = VideoRoomOptimization.MOTION;
                    }
                }
                else if (param.equals("Conference Line Rate")) {
                    // get the line rate setting for the Video Room
                    String lineRateString = oneDetail.getString("Value");
                    // A "Conference Line Rate" value of "768" gives lineRate 768.
                    lineRate = Integer.parseInt(lineRateString);
                }
            }
        } catch (JSONException e) {
            AppLogger.severe("Unable to parse Video Room details correctly due to unexpected JSON");
            AppLogger.severe(Log.getStackTraceString(e));
        } catch (NumberFormatException e) {
            AppLogger.severe("Unable to parse Video Room line rate correctly due to unexpected value");
            AppLogger.severe(Log.getStackTraceString(e));
        }
        return new VideoRoom(rID, rPswrd, rDesc, rName, opt, lineRate);
    }

    public String toString() {
        return new StringBuffer("Room Name: ").append(name).append(", Description: ").append(description).append(", ID: ").append(roomId).append(". Optimized for ").append(optimization).append(", line rate: ").append(lineRate).toString();
    }
}
