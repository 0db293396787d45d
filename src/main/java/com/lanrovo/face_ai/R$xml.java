/*
 * Holds int resource IDs for nine XML resources, numbered one apart from 0x7f140000 to 0x7f140008,
 * with a private constructor so the class serves only as a static constant table.
 */
package com.lanrovo.face_ai;

public final class R$xml {
  public static final int file_paths = 0x7f140000;

  public static final int flutter_image_picker_file_paths = 0x7f140001;

  public static final int network_security_config = 0x7f140002;

  public static final int shared_file_paths = 0x7f140003;

  public static final int standalone_badge = 0x7f140004;

  public static final int standalone_badge_gravity_bottom_end = 0x7f140005;

  public static final int standalone_badge_gravity_bottom_start = 0x7f140006;

  public static final int standalone_badge_gravity_top_start = 0x7f140007;

  public static final int standalone_badge_offset = 0x7f140008;

  private R$xml() {}
}
