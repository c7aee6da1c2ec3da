// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.parser.IDataSource (the library is
// not served): the loaded data a parser reads.
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {

    T data();
}
