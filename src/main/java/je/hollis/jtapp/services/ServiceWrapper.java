package je.hollis.jtapp.services;

// A service of the account: its type (1 mobile, 10000 landline, 20003 broadband) and its ids.
public class ServiceWrapper {
    private Integer type;
    private String internalid;
    private String externalid;

    public ServiceWrapper(Integer type, String internalid, String externalid) {
        this.type = type;
        this.internalid = internalid;
        this.externalid = externalid;
    }

    public Integer getType() {
        return type;
    }

    public String getInternalid() {
        return internalid;
    }

    public String getExternalid() {
        return externalid;
    }
}
