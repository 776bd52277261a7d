/*
 * Scrapes social post pages with jsoup and Gson into DownloadItem records holding author, text,
 * tags and media URLs. Each parser sets the platform and URL first and marks the item when a
 * verified-fail block exists. It then fills fields from CSS selectors or, for Weibo render data,
 * from JSON embedded in a script. Several media URLs are joined with the nine-character separator
 * BreakChar, and the edge separator is cut by length. Hashtag text goes through
 * applyContentAndTags, and the Weibo render parser falls back to the Weico parser, which retries
 * itself, when no author is found.
 */
package com.mt.downloader.utils;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import app.billing.DateUtil;
import app.billing.GsonHolder;
import app.billing.AdConfig;
import app.social.SocialApp;
import html.HtmlUtils;
import log.Logger;
import model.DownloadItem;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WebPostParser {

    /**
     * Only ever sets the mark, so an item without the block keeps whatever verify result it
     * already had.
     */
    public static void checkVerifiedFail(Element document, DownloadItem item) {
        Element verifyFailElement = document.selectFirst("div[class=verified-fail]");
        if (verifyFailElement != null) {
            item.setVerifyResult("verified-fail");
        }
    }

    /**
     * Fetches the page over the network. Without an oasis block the item comes back with only
     * platform, URL and possibly the verify mark; once oasis exists, its user block with an img
     * and a nickname div must be present.
     */
    public static DownloadItem parseWeilzPage(String postUrl) throws IOException {
        DownloadItem data = new DownloadItem();
        data.setPlatform(SocialApp.WEILZ.getCode());
        data.setUrl(postUrl);

        Element document = HtmlUtils.connect(postUrl).get().body();

        checkVerifiedFail(document, data);

        Element oasis = document.selectFirst("div[class=oasis]");
        if (oasis == null) {
            return data;
        }

        Element user = oasis.selectFirst("div[class=user]");
        data.setUserAvatar(user.selectFirst("img").attr("src"));
        data.setUserName(user.selectFirst("div[class=nickname]").text());

        Element textItem = oasis.selectFirst("div[class=text]");
        if (textItem == null) {
            textItem = oasis.selectFirst("div[class=main-content]");
        }
        if (textItem != null) {
            data.setContent(textItem.text());
        }

        ArrayList<Element> topics = oasis.select("div[class=topic-item]");

        // Topics are joined without spaces, so topics a and b give the label #a#b, and no topics
        // give an empty label.
        StringBuilder label = new StringBuilder();
        for (Element topic : topics) {
            label.append("#" + topic.text());
        }
        data.setLabel(label.toString());

        // A video takes priority and gives type 2 with its src; otherwise images give type 1, and
        // no images give type 4.
        Element video = oasis.selectFirst("video");
        if (video != null) {
            data.setFilePath(video.attr("src"));
            data.setType(2);
        } else {
            Element gallery = oasis.selectFirst("div[class=swiper-wrapper]");
            // Images come from the swiper-wrapper block, or from imgs under the swiperContainer id
            // when that block is missing.
            ArrayList<Element> items = gallery == null ? oasis.select("div[id=swiperContainer] img") : gallery.select("img");
            if (items.size() > 0) {
                // Each URL is prefixed with BreakChar, so images a and b build
                // BreakCharaBreakCharb, and substring(9) leaves aBreakCharb.
                StringBuilder builder = new StringBuilder();
                for (Element item : items) {
                    builder.append("BreakChar").append(item.attr("src"));
                }
                //去掉开头的分隔符BreakChar
                data.setFilePath(builder.substring(9));
                data.setType(1);
            } else {
                data.setType(4);
            }
        }

        return data;
    }

    /**
     * Hands the argument to HtmlUtils.parse instead of fetching it, and sets type 2 even when no
     * video element exists. A title block feeds applyContentAndTags; without one, the page title
     * becomes the content.
     */
    public static DownloadItem parseWeiboCard(String postUrl) {
        DownloadItem data = new DownloadItem();
        data.setPlatform(SocialApp.WEIBO.getCode());
        data.setUrl(postUrl);

        Document page = HtmlUtils.parse(postUrl);
        Element document = page.body();
        checkVerifiedFail(document, data);

        Element title = document.selectFirst("div[class=Card1_h2_2tlPa]");
        if (title != null) {
            applyContentAndTags(data, title.text());
        } else {
            data.setContent(page.title());
        }

        Element video = document.selectFirst("video");
        if (video != null) {
            String source = video.attr("src");
            if (!TextUtils.isEmpty(source)) {
                if (!source.startsWith("http")) {
                    data.setFilePath("https:" + source);
                } else {
                    data.setFilePath(source);
                }
            }
            Logger.tag("InsDownload").info("resource:" + data.getFilePath());
        }

        // Elements.attr returns an empty string when nothing matches, so the empty check covers a
        // missing avatar.
        String avatar = document.select("div[class=woo-avatar] img").attr("src");
        if (!TextUtils.isEmpty(avatar)) {
            if (!avatar.startsWith("http")) {
                data.setUserAvatar("https:" + avatar);
            } else {
                data.setUserAvatar(avatar);
            }
        }
        Logger.tag("InsDownload").info("avatar:" + data.getUserAvatar());

        Element userNameElement = document.selectFirst("div[class^=star-autocut]");
        String userName = userNameElement == null ? null : userNameElement.text();
        data.setUserName(userName);
        Logger.tag("InsDownload").info("name:" + data.getUserName());

        data.setType(2);
        return data;
    }

    /**
     * Fetches the URL unless AdConfig.isHtml reports the argument is already HTML, in which case
     * it is parsed directly. Only the first script containing the render_data assignment is
     * processed; the break after it ends the scan.
     */
    public static DownloadItem parseWeiboRenderData(String postUrl, int requestTimes) throws IOException {
        DownloadItem data = new DownloadItem();
        data.setPlatform(SocialApp.WEIBO.getCode());
        data.setUrl(postUrl);

        Document page;
        if (!AdConfig.isHtml(postUrl)) {
            page = HtmlUtils.connect(postUrl).get();
        } else {
            page = HtmlUtils.parse(postUrl);
        }
        Element document = page.body();
        checkVerifiedFail(document, data);

        ArrayList<Element> scripts = document.getElementsByTag("script");
        for (Element node : scripts) {
            String scriptData = node.data();
            if (!scriptData.contains("var $render_data =")) {
                continue;
            }

            scriptData = node.data().replace("\n", "");
            // Splitting on var followed by a space and a dollar keeps the leading space of each
            // declaration, which is why the match below looks for " $render_data".
            String[] vars = scriptData.split("var(?= \\$)");

            for (String var : vars) {
                if (var.startsWith(" $render_data")) {
                    scriptData = var.replace(" $render_data = ", "");
                    // Strips the array wrapper as text. For a value like [{...}][0] || {}; the
                    // part after the last ] is removed and [0] is deleted. Cutting the first and
                    // last characters then leaves {...} for Gson.
                    String[] arrays = scriptData.split("]");
                    scriptData = scriptData.replace(arrays[arrays.length - 1], "")
                            .replace("[0]", "");
                    scriptData = scriptData.substring(1, scriptData.length() - 1);

                    JsonObject renderData = GsonHolder.getGson().fromJson(scriptData, JsonObject.class);
                    // status and its created_at must be present, or this throws before any other
                    // field is filled.
                    JsonObject status = renderData.get("status").getAsJsonObject();
                    //微博创建的时间
                    String dateStr = status.get("created_at").getAsString();
                    //将微博创建时间转换为时间戳
                    long date = DateUtil.toTimestamp(dateStr);
                    data.setCreateTime(date);

                    if (status.has("text")) {
                        scriptData = status.get("text").getAsString();
                        Document textDoc = HtmlUtils.parse(scriptData);
                        scriptData = textDoc.body().text();
                        applyContentAndTags(data, scriptData);
                    }

                    //用户信息
                    if (status.has("user")) {
                        JsonObject user = status.getAsJsonObject("user");

                        String userID = user.get("id").getAsString();
                        data.setUserId(userID);
                        Logger.tag("InsDownload").d("id:" + userID);

                        String userName = user.get("screen_name").getAsString();
                        data.setUserName(userName);
                        Logger.tag("InsDownload").d("userName:" + userName);

                        //获取用户头像链接
                        String userAvatar = user.get("profile_image_url").getAsString();
                        data.setUserAvatar(userAvatar);
                        Logger.tag("InsDownload").d("userAvatar:" + userAvatar);


                        String profileUrl = user.get("profile_url").getAsString();
                        data.setProfileUrl(profileUrl);
                        Logger.tag("InsDownload").d("profileUrl:" + profileUrl);

                        //获取用户认证原因
                        if (user.has("verified_reason")) {
                            String userProfile = user.get("verified_reason").getAsString();
                            data.setUserProfile(userProfile);
                            Logger.tag("InsDownload").d("userProfile:" + userProfile);
                        } else if (user.has("description")) {
                            String userProfile = user.get("description").getAsString();
                            data.setUserProfile(userProfile);
                            Logger.tag("InsDownload").d("userProfile:" + userProfile);
                        }
                    }
                    //获取微博中的图片
                    if (status.has("pics")) {
                        // Each picture adds its large URL and then its normal URL, each followed
                        // by BreakChar. Dropping the last 9 characters removes the final
                        // separator, so one picture gives largeBreakCharnormal.
                        JsonArray pics = status.getAsJsonArray("pics");
                        if (pics != null && pics.size() > 0) {
                            StringBuilder whichQuality = new StringBuilder();
                            for (JsonElement pic : pics) {
                                scriptData = pic.getAsJsonObject().get("large").getAsJsonObject().get("url").getAsString();
                                whichQuality.append(scriptData);
                                whichQuality.append("BreakChar")
                                        .append(pic.getAsJsonObject().get("url").getAsString())
                                        .append("BreakChar");
                            }
                            String resources = whichQuality.toString();
                            if (TextUtils.isEmpty(resources)) {
                                data.setType(4);
                            } else {
                                data.setType(1);
                                data.setFilePath(resources.substring(0, resources.length() - 9));
                            }
                            Logger.tag("InsDownload").d("source:" + data.getFilePath());
                        }
                    }
                    //获取媒体信息
                    if (status.has("page_info")) {
                        JsonObject pageInfo = status.getAsJsonObject("page_info");
                        String pageTitle = pageInfo.get("page_title").getAsString();
                        pageTitle = pageTitle.trim();
                        data.setLabel(pageTitle);
                        Logger.tag("InsDownload").d("label:" + data.getLabel());
                        //获取视频链接
                        if (pageInfo.has("media_info")) {
                            JsonObject media = pageInfo.get("media_info").getAsJsonObject();
                            // Uses the HD stream when it is present and not JSON null, else the
                            // standard one. The path is that choice, then BreakChar, then the
                            // standard stream, so without HD the same URL appears twice.
                            JsonElement hd = media.has("stream_url_hd") && !media.get("stream_url_hd").isJsonNull() ? media.get("stream_url_hd") : media.get("stream_url");
                            String whichQuality = hd.getAsString()
                                    + "BreakChar" + media.get("stream_url").getAsString();
                            data.setFilePath(whichQuality);
                            data.setType(2);
                            Logger.tag("InsDownload").d("source:" + data.getFilePath());
                        } else if (pageInfo.has("urls")) {
                            JsonObject media = pageInfo.get("urls").getAsJsonObject();
                            String whichQuality = media.get("mp4_hd_mp4").getAsString()
                                    + "BreakChar" + media.get("mp4_ld_mp4").getAsString();
                            data.setFilePath(whichQuality);
                            data.setType(2);
                            Logger.tag("InsDownload").d("source:" + data.getFilePath());
                        }
                        //获取视频封面链接
                        if (pageInfo.has("page_pic")) {
                            String cover = pageInfo.get("page_pic").getAsJsonObject().get("url").getAsString();
                            data.setCover(cover);
                            Logger.tag("InsDownload").d("cover:" + data.getCover());
                        }
                    }
                }
            }
            break;
        }

        //未获取到用户信息时，改用Weico页面解析重试
        if (TextUtils.isEmpty(data.getUserId()) && TextUtils.isEmpty(data.getUserName())) {
            // Starting from 0, this calls parseWeicoPost with 1, which may retry itself once with
            // 2, so at most three page loads happen. The Weico result replaces this item entirely,
            // including its platform code.
            if (requestTimes < 2) {
                data = parseWeicoPost(postUrl, requestTimes + 1);
            }
        }
        return data;
    }

    /**
     * Fetches the page. A video with id video gives type 2 with its src and its poster as cover.
     * Otherwise images from f-m-img spans, or from ar-img-box divs when there are none, give type
     * 1, and no images give type 4.
     */
    public static DownloadItem parseWeicoPost(String postUrl, int requestTimes) throws IOException {
        DownloadItem data = new DownloadItem();
        data.setPlatform(SocialApp.WEICO.getCode());
        data.setUrl(postUrl);

        Element document = HtmlUtils.connect(postUrl).get().body();
        checkVerifiedFail(document, data);

        Element content = document.selectFirst("div[class=weibo-text]");
        if (content != null) {
            applyContentAndTags(data, content.text());
        }

        Element video = document.selectFirst("video[id=video]");
        if (video != null) {
            data.setFilePath(video.attr("src"));
            data.setCover(video.attr("poster"));
            data.setType(2);
        } else {
            ArrayList<Element> items = document.select("span[class=f-m-img]");
            if (items.size() == 0) {
                items = document.select("div[class=ar-img-box]");
            }
            StringBuilder builder = new StringBuilder();
            // Each block must contain an img. Each URL is followed by BreakChar, and the last 9
            // characters are cut to remove the trailing separator.
            for (Element item : items) {
                builder.append(item.selectFirst("img").attr("src"))
                        .append("BreakChar");
            }
            String images = builder.toString();
            if (TextUtils.isEmpty(images)) {
                data.setType(4);
            } else {
                data.setType(1);
                data.setFilePath(images.substring(0, images.length() - 9));
            }
        }

        //用户信息
        Element header = document.selectFirst("header[class=weibo-top m-box m-avatar-box]");
        if (header != null) {
            Element wrapper = header.selectFirst("[class=m-img-box]");
            data.setUserAvatar(wrapper.selectFirst("img").attr("src"));
            // The user id is the text between the first ( and the next comma of the handler, so
            // f(123,x) gives 123.
            String clickEvent = wrapper.attr("onClick");
            if (!TextUtils.isEmpty(clickEvent)) {
                data.setUserId(clickEvent.split("\\(")[1].split(",")[0]);
            }
            wrapper = header.selectFirst("div[class=m-text-box]");
            // The text box's full text is the fallback name; when the box holds a link, the link's
            // text is used instead.
            String userName = wrapper.text();
            Element userNameElement = wrapper.selectFirst("a");
            if (userNameElement != null) {
                userNameElement = wrapper.selectFirst("a").selectFirst("a");
                userName = userNameElement.text();
            }
            data.setUserName(userName);
        }

        content = document.selectFirst("a[class^=m-btn-ellipse]");
        if (content != null) {
            content = content.selectFirst("a");
            // The weibo id is the second comma-separated piece of the handler, up to its ), so
            // open(x,456) gives 456.
            String clickEvent = content.attr("onclick");
            String[] array = clickEvent.split(",");
            String weiboId = array[1].split("\\)")[0];
            data.setQuery("weibointernational://detail?weiboid=" + weiboId);
        }

        // Fetches the same URL again while requestTimes is below 2 and neither a user id nor a
        // name was found; the fresh result replaces this one.
        if (TextUtils.isEmpty(data.getUserId()) && TextUtils.isEmpty(data.getUserName())) {
            if (requestTimes < 2) {
                data = parseWeicoPost(postUrl, requestTimes + 1);
            }
        }
        return data;
    }

    /**
     * Splits the text at the first #: the part before it stays as content, and each #-separated
     * piece becomes a tag. A piece containing a space keeps only its first word as the tag and
     * appends the rest back to the content. So Hello #cat nice day gives the content Hello  nice
     * day (two spaces) and the tag #cat followed by a space. A piece without spaces is appended
     * untrimmed after #.
     */
    public static void applyContentAndTags(DownloadItem data, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (content.contains("#")) {
            int start = content.indexOf("#");
            StringBuilder contentBuilder = new StringBuilder(content.substring(0, start));
            String hints = content.substring(start);
            String[] arrays = hints.split("#");
            StringBuilder tagsBuilder = new StringBuilder();
            for (String rawTag : arrays) {
                String tag = rawTag.trim();
                if (TextUtils.isEmpty(tag)) {
                    continue;
                }
                if (tag.contains(" ")) {
                    String[] br = tag.split(" ");
                    tagsBuilder.append("#").append(br[0]).append(" ");
                    contentBuilder.append(tag.substring(br[0].length()));
                } else {
                    tagsBuilder.append("#").append(rawTag);
                }
            }
            data.setContent(contentBuilder.toString());
            // An existing label is kept, so hashtags never replace a label set earlier.
            if (TextUtils.isEmpty(data.getLabel())) {
                data.setLabel(tagsBuilder.toString());
            }
            Logger.tag("InsDownload").d("label:" + data.getLabel());
        } else {
            data.setContent(content);
        }
        Logger.tag("InsDownload").d("content:" + data.getContent());
    }
}
