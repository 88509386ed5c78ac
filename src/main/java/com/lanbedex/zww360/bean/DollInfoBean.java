/*
 * Pairs one DollParticularsBean with a list of DollImageBean entries. The setter stores the
 * caller's list and the getter returns that same list, so changes through either side are shared.
 */
package com.lanbedex.zww360.bean;

import java.util.List;

public class DollInfoBean {


    private DollParticularsBean dollParticulars;
    private List<DollImageBean> dollImgList;

    public DollParticularsBean getDollParticulars() {
        return dollParticulars;
    }

    public void setDollParticulars(DollParticularsBean dollParticulars) {
        this.dollParticulars = dollParticulars;
    }

    public List<DollImageBean> getDollImgList() {
        return dollImgList;
    }

    public void setDollImgList(List<DollImageBean> dollImgList) {
        this.dollImgList = dollImgList;
    }

}
