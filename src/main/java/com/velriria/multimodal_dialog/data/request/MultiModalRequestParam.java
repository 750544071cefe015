/*
 * Collects the pieces of one dialog request and turns them into one JSON object on demand. Each
 * builder writes straight into a single instance that build() hands back. getParametersAsJson
 * reads whatever is set at call time, so a later setImages or setBizParams changes the next
 * output. Every part's toJson maps its fields to snake_case keys. The outer method rethrows any
 * JSONException as an IllegalStateException, so callers handle no checked exception.
 */
package com.velriria.multimodal_dialog.data.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Request parameters of a dialog, built with builders and sent as the "parameters" JSON:
 * client_info, upstream, downstream, images and biz_params. Parts left unset are left out.
 */
public class MultiModalRequestParam {
    private ClientInfo clientInfo;
    private UpStream upStream;
    private DownStream downStream;
    /**
     * Each element becomes one entry of the images array; a null list leaves the key out, and an
     * empty one gives [].
     */
    private List<JSONObject> images;
    private BizParams bizParams;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Not on the builder. This works after build() because build() returns this same instance.
     */
    public void setImages(List<JSONObject> images) {
        this.images = images;
    }

    public void setBizParams(BizParams bizParams) {
        this.bizParams = bizParams;
    }

    /**
     * A new object on each call; with nothing set the result is {}.
     */
    public JSONObject getParametersAsJson() {
        JSONObject json = new JSONObject();
        try {
            if (clientInfo != null) {
                json.put("client_info", clientInfo.toJson());
            }
            if (upStream != null) {
                json.put("upstream", upStream.toJson());
            }
            if (downStream != null) {
                json.put("downstream", downStream.toJson());
            }
            if (images != null) {
                json.put("images", new JSONArray(images));
            }
            if (bizParams != null) {
                json.put("biz_params", bizParams.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static class Builder {
        /**
         * One instance per builder, and build() returns it rather than a copy, so calling a setter
         * after build() still changes the built object.
         */
        private final MultiModalRequestParam param = new MultiModalRequestParam();

        public Builder clientInfo(ClientInfo clientInfo) {
            param.clientInfo = clientInfo;
            return this;
        }

        public Builder upStream(UpStream upStream) {
            param.upStream = upStream;
            return this;
        }

        public Builder downStream(DownStream downStream) {
            param.downStream = downStream;
            return this;
        }

        public MultiModalRequestParam build() {
            return param;
        }
    }

    public static class ClientInfo {
        private String userId;
        private Device device;

        public static Builder builder() {
            return new Builder();
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // In org.json, put with a null value removes the key, so a null userId leaves user_id
            // out instead of writing null.
            json.put("user_id", userId);
            if (device != null) {
                // Nested as {"uuid": ...}; a device built without a uuid gives {}.
                json.put("device", new JSONObject().put("uuid", device.uuid));
            }
            return json;
        }

        public static class Builder {
            /**
             * Like the outer builder, every nested builder fills and returns one shared instance.
             */
            private final ClientInfo info = new ClientInfo();

            public Builder userId(String userId) {
                info.userId = userId;
                return this;
            }

            public Builder device(Device device) {
                info.device = device;
                return this;
            }

            public ClientInfo build() {
                return info;
            }
        }

        public static class Device {
            private String uuid;

            public static Builder builder() {
                return new Builder();
            }

            public static class Builder {
                private final Device device = new Device();

                public Builder uuid(String uuid) {
                    device.uuid = uuid;
                    return this;
                }

                public Device build() {
                    return device;
                }
            }
        }
    }

    public static class UpStream {
        private String mode;
        private String type;

        public static Builder builder() {
            return new Builder();
        }

        JSONObject toJson() throws JSONException {
            // A null mode or type leaves that key out; mode("x") alone gives {"mode":"x"}.
            return new JSONObject().put("type", type).put("mode", mode);
        }

        public static class Builder {
            private final UpStream upStream = new UpStream();

            public Builder mode(String mode) {
                upStream.mode = mode;
                return this;
            }

            public Builder type(String type) {
                upStream.type = type;
                return this;
            }

            public UpStream build() {
                return upStream;
            }
        }
    }

    public static class DownStream {
        private String voice;
        /**
         * Integer rather than int, so an unset rate stays null and sample_rate is left out;
         * sampleRate(48000) with nothing else set gives {"sample_rate":48000}.
         */
        private Integer sampleRate;
        private String intermediateText;

        public static Builder builder() {
            return new Builder();
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("voice", voice).put("sample_rate", sampleRate)
                    .put("intermediate_text", intermediateText);
        }

        public static class Builder {
            private final DownStream downStream = new DownStream();

            public Builder voice(String voice) {
                downStream.voice = voice;
                return this;
            }

            public Builder sampleRate(int sampleRate) {
                // Boxed here with no range check; any int is accepted.
                downStream.sampleRate = sampleRate;
                return this;
            }

            public Builder intermediateText(String intermediateText) {
                downStream.intermediateText = intermediateText;
                return this;
            }

            public DownStream build() {
                return downStream;
            }
        }
    }

    public static class BizParams {
        private List<JSONObject> videos;

        public static Builder builder() {
            return new Builder();
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Without videos, biz_params is written as {}, because the outer method only checks
            // that the BizParams object exists.
            if (videos != null) {
                json.put("videos", new JSONArray(videos));
            }
            return json;
        }

        public static class Builder {
            private final BizParams bizParams = new BizParams();

            public Builder videos(List<JSONObject> videos) {
                bizParams.videos = videos;
                return this;
            }

            public BizParams build() {
                return bizParams;
            }
        }
    }
}
