package com.bradeto.mapapi;

public class R {
	public R(){}

	public static final class drawable {
		public static final int m_help=0x7f020068;
		public static final int popup_background=0x7f020069;
		public static final int popup_arrow_bottom_center=0x7f02006a;
		public static final int jump_icon=0x7f02006b;
		public static final int more_icon=0x7f02006c;
	}

	public static final class string {
		public static final int mic_lib_name=0x7f050013;
		public static final int fatal_error_msg=0x7f050014;
		public static final int unknown_error=0x7f050015;
		public static final int session_error=0x7f050016;
		public static final int invalid_session_key_error=0x7f050017;
		public static final int failed_request=0x7f050018;
		public static final int not_authorized=0x7f050019;
		public static final int community_map_parsing_error=0x7f05001a;
		public static final int drawing_level_parsing_error=0x7f05001b;
		public static final int level_geometry_parsing_error=0x7f05001c;
		public static final int drawing_entity_parsing_error=0x7f05001d;
		public static final int drawing_directory_parsing_error=0x7f05001e;
		public static final int detail_parsing_error=0x7f05001f;
		public static final int theme_parsing_error=0x7f050020;
		public static final int repeat_failed_request=0x7f050021;
		public static final int invalid_url=0x7f050022;
		public static final int response_format_error=0x7f050023;
		public static final int annotation_request=0x7f050024;
		public static final int community_map_request=0x7f050025;
		public static final int detail_request=0x7f050026;
		public static final int drawing_directory_request=0x7f050027;
		public static final int drawing_entity_request=0x7f050028;
		public static final int image_request=0x7f050029;
		public static final int intra_community_search_request=0x7f05002a;
		public static final int level_geometry_request=0x7f05002b;
		public static final int theme_request=0x7f05002c;
		public static final int bradeto_error=0x7f05002d;
	}
}
