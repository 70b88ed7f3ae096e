/*
 * Holds the playback and picture-in-picture options for a video element, with defaults set in the
 * field initializers. The JSON constructor requires the seven playback keys and reads the rest
 * only when they are present.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSettings {

    public Boolean autoplay = true;
    public Boolean repeat = true;
    public String playButtonUrl = "";
    public String pauseButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    public Boolean defaultMute = false;
    public Boolean isBackground = false;
    public String minimizeUrl = "";
    public String expandUrl = "";
    public String closeButtonUrl = "";
    public int pipWidth = 200;
    public int minPipIconSize = 36;
    public int maxPipIconSize = 40;
    public int pipIconMargin = 10;
    public Boolean repeatSetting = true;
    public int pipOffsetX = 0;
    public int pipOffsetY = 0;

    public VideoSettings() {
        // Empty Constructor
    }

    /**
     * Keys are read in order, and the first failure ends parsing without any error. Fields read
     * before it keep their JSON values, the rest keep their defaults, and nothing marks the object
     * as incomplete. For example, a missing muteUrl leaves muteUrl, unmuteUrl and defaultMute at
     * their defaults, while autoplay, repeat and both button URLs come from the JSON.
     */
    public VideoSettings(JSONObject videoSettings) {
        try{
            this.autoplay = videoSettings.getBoolean("autoplay");
            this.repeat = videoSettings.getBoolean("repeat");
            this.playButtonUrl = videoSettings.getString("playButtonUrl");
            this.pauseButtonUrl = videoSettings.getString("pauseButtonUrl");
            this.muteUrl = videoSettings.getString("muteUrl");
            this.unmuteUrl = videoSettings.getString("unmuteUrl");
            this.defaultMute = videoSettings.getBoolean("defaultMute");
            // Optional keys; each absent one keeps its initializer, for example pipWidth stays 200
            // and pipIconMargin stays 10.
            if(videoSettings.has("isBackground")){
                this.isBackground = videoSettings.getBoolean("isBackground");
            }
            if(videoSettings.has("minimizeUrl")){
                this.minimizeUrl = videoSettings.getString("minimizeUrl");
            }
            if(videoSettings.has("expandUrl")){
                this.expandUrl = videoSettings.getString("expandUrl");
            }
            if(videoSettings.has("closeButtonUrl")){
                this.closeButtonUrl = videoSettings.getString("closeButtonUrl");
            }
            if(videoSettings.has("pipWidth")){
                this.pipWidth = videoSettings.getInt("pipWidth");
            }
            if(videoSettings.has("minPipIconSize")){
                this.minPipIconSize = videoSettings.getInt("minPipIconSize");
            }
            if(videoSettings.has("maxPipIconSize")){
                this.maxPipIconSize = videoSettings.getInt("maxPipIconSize");
            }
            if(videoSettings.has("pipIconMargin")){
                this.pipIconMargin = videoSettings.getInt("pipIconMargin");
            }
        } catch (JSONException e) {
        }
    }
}
