// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser
// (the library is not served): reads <d p="seconds,type,size,color,...">text</d> elements.
package master.flame.danmaku.danmaku.parser.android;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import org.xmlpull.v1.XmlPullParser;

public class BiliDanmukuParser extends BaseDanmakuParser {

    @Override
    protected Danmakus parse() {
        Danmakus result = new Danmakus();
        if (mDataSource == null || mContext == null)
            return result;
        float density = mDisp == null ? 1.0f : mDisp.getDensity();
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput((InputStream) mDataSource.data(), "UTF-8");
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e != XmlPullParser.START_TAG || !"d".equals(xml.getName()))
                    continue;
                String[] p = xml.getAttributeValue(null, "p").split(",");
                BaseDanmaku item = mContext.mDanmakuFactory.createDanmaku(Integer.parseInt(p[1]));
                if (item == null)
                    continue;
                item.time = (long) (Float.parseFloat(p[0]) * 1000);
                item.textSize = Float.parseFloat(p[2]) * (density - 0.6f);
                item.textColor = (int) (Long.parseLong(p[3]) | 0xFF000000L);
                item.text = xml.nextText();
                result.addItem(item);
            }
        } catch (Exception ex) {
            Log.e("DanmakuParser", "bad danmaku data: " + ex.getMessage());
        }
        return result;
    }
}
