/*
 * Pairs a CDError_v2 type with an untyped info payload; both are set at construction and only
 * readable afterwards.
 */
package com.prinolix.watch.api;

public class CDErrorObject {

    private CDEnums.CDError_v2 type;

    private Object info;

    public CDErrorObject(CDEnums.CDError_v2 type, Object info) {
        this.type = type;
        this.info = info;
    }

    public CDEnums.CDError_v2 getType() {
        return type;
    }

    public Object getInfo() {
        return info;
    }

}
