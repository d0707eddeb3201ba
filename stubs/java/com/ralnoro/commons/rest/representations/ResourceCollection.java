// Stand-in for the maker's commons library (com.ralnoro.commons), which no registry serves:
// a collection's items; its other JSON fields are ignored.
package com.ralnoro.commons.rest.representations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceCollection<T> {

    private List<T> items;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return String.valueOf(items);
    }
}
