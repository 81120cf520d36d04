package com.calsatix.nnmclient;

class GroupItems{
    String name;
    int id;
    int parent_id;
    int group;

    public GroupItems(int parent_id,int id,String name,int group) {
        this.parent_id = parent_id;
        this.id = id;
        this.group = group;
        // Removes "&nbsp;" entities and "|-" markers from the name. The name must not be null.
        this.name = name.replaceAll("&nbsp;","").replace("|-","");
    }

    void setGroup(int group) {
        this.group = group;
    }

    void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }
}
