// Stand-in for Firebase App Indexing's indexable: the SDK is not served here; a plain value
// object (type, name, description, url) made by the builders in Indexables.
package com.google.firebase.appindexing;

public final class Indexable {

    private final String type;
    private final String name;
    private final String description;
    private final String url;

    private Indexable(Builder builder) {
        this.type = builder.type;
        this.name = builder.name;
        this.description = builder.description;
        this.url = builder.url;
    }

    @Override
    public String toString() {
        return type + " name=" + name + " description=" + description + " url=" + url;
    }

    public static final class Builder {

        private final String type;
        private String name;
        private String description;
        private String url;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            return new Indexable(this);
        }
    }
}
