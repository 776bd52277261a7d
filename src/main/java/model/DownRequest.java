package model;

/**
 * A request to show the posts of one user (frequent visits, a tapped row) starting at one post.
 */
public class DownRequest {
    private int source;
    private String postUrl;
    private String userId;
    private String userName;
    private String icon;
    private int count = 1;

    public DownRequest(int source, String postUrl, String userId, String userName, String icon) {
        this.source = source;
        this.postUrl = postUrl;
        this.userId = userId;
        this.userName = userName;
        this.icon = icon;
    }

    // platform code of the post's app
    public int getSource() {
        return source;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
