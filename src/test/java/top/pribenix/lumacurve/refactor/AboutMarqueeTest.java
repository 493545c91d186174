/*
 * Checks that the marquee's first line comes from the thanks feed, for both the bundled asset and
 * a cached copy, and that a missing or broken cache is refused.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.List;

import org.junit.Test;

public class AboutMarqueeTest {
    @Test
    public void feedEntriesLeadTheMarqueeOnOneLineEach() throws Exception {
        List<String> bundled = AboutMarquee.messages(ThanksFeed.parse(
                ThanksFeed.read(new FileInputStream("src/main/assets/thanks.json"))));
        assertEquals("早期测试者：感谢每一份反馈", bundled.get(0));
        List<String> cached = AboutMarquee.messages(ThanksFeed.parse(
                "{\"entries\":[{\"name\":\"A\",\"message\":\" 第一行\\n  第二行 \"}]}"));
        // The message is trimmed, and its inner line break with the indentation after it becomes
        // one space, placed after the name and a full-width colon.
        assertEquals("A：第一行 第二行", cached.get(0));
        // A missing or broken cache throws, so the page falls back to the bundled list.
        for (String cache : new String[] {null, "{", "{\"entries\":[{\"name\":\"A\"}]}"}) {
            try {
                ThanksFeed.parse(cache);
                fail(cache);
            } catch (Exception expected) {
            }
        }
    }
}
