// Stand-in for the Polyv SDK's PolyvStaticsBase: the fields of one error-log report, written out
// as a JSON object by PolyvSDKUtil.toJson.
package com.easefun.polyvsdk.vo.log;

public class PolyvStaticsBase {
    private String playId;
    private String vid;
    private String module;
    private String event;
    private String errorModule;
    private String errorCode;
    private String logfile;

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setErrorModule(String errorModule) {
        this.errorModule = errorModule;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLogfile(String logfile) {
        this.logfile = logfile;
    }
}
