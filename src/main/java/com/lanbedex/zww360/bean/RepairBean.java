/*
 * Wraps one problem text; the no-argument constructor leaves problem null.
 */
package com.lanbedex.zww360.bean;

public class RepairBean {

    private String problem;

    public RepairBean() {
    }

    public RepairBean(String problem) {
        this.problem = problem;
    }

    public String getProblem() {
        return problem;
    }
}
