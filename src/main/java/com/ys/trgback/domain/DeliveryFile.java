/*
 * Mutable holder for a deliverable file, with snake_case fields after its table columns; name, md5
 * and expect have setters but no getters, so they can be filled but not read back here.
 */
package com.ys.trgback.domain;

public class DeliveryFile {
    private Integer file_id;
    private String file_name;
    private String file_type;
    private String md5;
    private String expect;

    public Integer getFile_id() {
        return file_id;
    }

    public void setFile_id(Integer file_id) {
        this.file_id = file_id;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setExpect(String expect) {
        this.expect = expect;
    }
}
