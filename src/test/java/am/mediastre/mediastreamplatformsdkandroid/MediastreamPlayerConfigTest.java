/*
 * Checks that getAdQueryString starts with mobile=true and appends custom attributes in the order
 * they were added, keeping a repeated key as another pair instead of replacing the first.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediastreamPlayerConfigTest {

    @Test
    public void adQueryStringKeepsTheAttributesInOrder() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?mobile=true", config.getAdQueryString());
        config.addAdCustomAttribute("b", "2");
        config.addAdCustomAttribute("a", "1");
        config.addAdCustomAttribute("b", "3");
        assertEquals("?mobile=true&b=2&a=1&b=3", config.getAdQueryString());
    }
}
