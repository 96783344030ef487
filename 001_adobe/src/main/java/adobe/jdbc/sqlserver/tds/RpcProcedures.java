package adobe.jdbc.sqlserver.tds;

public final class RpcProcedures {
  private static String footprint = "$Revision: #4 $";

  /**
   * The byte width of an encoded time at each scale, 0 to 7. DateTimeCodec reads index 7 (value
   * 5), so editing it changes those layouts.
   */
  public static final int[] timeLengths = { 3, 3, 3, 4, 4, 5, 5, 5 };

  static final String[] procNames = { "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare" };

  final static byte signatureBytes[] = { (byte) 0xf6, (byte) 0xf7 };

}
