/*
 * Public-field record of a submitted job, holding its id, address, token, state, submission time
 * and MS input, filled from JSON by JsonSerializer.readInstance.
 */
package de.cydaria.bioinf.fingeriddb;

import java.util.Date;

import javax.json.stream.JsonParser;

public class FingerIdInstance {

    public long id;
    public String ip;
    public String securityToken;
    public InstanceState state;
    public Date submissionTime;
    public MsInput input;

    public static FingerIdInstance fromJSON(JsonParser reader) {
        return JsonSerializer.readInstance(reader);
    }


}
