// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory
// (the library is not served): the loader for Bilibili-style XML danmaku files.
package master.flame.danmaku.danmaku.loader.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.parser.IDataSource;

public class DanmakuLoaderFactory {

    public static final String TAG_BILI = "bili";

    /** A loader for TAG_BILI data, or null for another tag. */
    public static ILoader create(String tag) {
        if (!TAG_BILI.equalsIgnoreCase(tag))
            return null;
        return new ILoader() {
            private byte[] data;

            @Override
            public IDataSource<?> getDataSource() {
                return new IDataSource<InputStream>() {
                    @Override
                    public InputStream data() {
                        return new ByteArrayInputStream(data == null ? new byte[0] : data);
                    }
                };
            }

            @Override
            public void load(InputStream stream) throws IllegalDataException {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = stream.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    data = out.toByteArray();
                } catch (IOException | RuntimeException e) {
                    throw new IllegalDataException(e);
                }
            }
        };
    }
}
