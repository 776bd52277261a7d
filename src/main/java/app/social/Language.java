/*
 * Lists the languages a user can pick. Each constant holds a language code, an optional region, a
 * display name in that language and a mutable selection flag. fromDisplayName maps a stored
 * display name back to a constant and falls back to SY. selected and displayName are mutable
 * fields on enum singletons, so any change is seen by every user of that constant in the process.
 */
package app.social;

import android.text.TextUtils;

public enum Language {
  AR("ar", "", "عربى", false),
  BN("bn", "", "বাংলা", false),
  DE("de", "", "Deutsche", false),
  ES("es", "", "Español", false),
  FA("fa", "", "فارسی", false),
  FIL("fil", "", "Pilipino", false),
  FR("fr", "", "français", false),
  HI("hi", "", "हिंदी", false),
  IN("in", "", "Indonesia", false),
  IT("it", "", "Italia", false),
  JA("ja", "", "日本語", false),
  KK("kk", "", "Қазақ", false),
  KM("km", "", "\u1787\u1793\u1787\u17b6\u178f\u17b7\u1781\u17d2\u1798\u17c2\u179a", false),
  KO("ko", "", "한국어", false),
  MS("ms", "", "Bahasa Melayu", false),
  MY("my", "", "ဗမာ", false),
  NL("nl", "", "Nederlands", false),
  PL("pl", "", "Polskie", false),
  PT("pt", "", "português", false),
  RU("ru", "", "русский", false),
  TH("th", "", "ไทย", false),
  VN("vi", "", "Tiếng Việt", false),
  /**
   * CN and HK share the code "zh" and differ only in country, so the code alone cannot tell them
   * apart.
   */
  CN("zh", "cn", "简体中文", false),
  HK("zh", "hk", "繁體中文", false),
  EN("en", "", "English", false),
  /**
   * SY is the fallback that fromDisplayName returns for empty or unknown input.
   */
  SY("", "", "System", false),
  AM("am", "", "አማርኛ", false),
  AZ("az", "", "Azərbaycanca", false),
  BG("bg", "", "български", false),
  CS("cs", "", "čeština", false),
  DA("da", "", "dansk", false),
  EL("el", "", "Ελληνικά", false),
  FI("fi", "", "Suomalainen", false),
  GU("gu", "", "ગુજરાતી", false),
  HA("ha", "", "Hausa", false),
  HU("hu", "", "Magyar", false),
  JV("jv", "", "Wong jawa", false),
  LB("lb", "", "Lëtzebuergesch", false),
  ML("ml", "", "മലയാളം", false),
  MN("mn", "", "Монгол", false),
  MR("mr", "", "मराठी", false),
  MT("mt", "", "Malti", false),
  NB("nb", "", "norsk", false),
  OR("or", "", "ଓଡିଆ", false),
  PA("pa", "", "ਪੰਜਾਬੀ", false),
  PS("ps", "", "پښتو", false),
  RO("ro", "", "Română", false),
  RW("rw", "", "Kinyarwanda", false),
  SA("sd", "", "سنڌي", false),
  SI("si", "", "සිංහල", false),
  SK("sk", "", "Slovenský", false),
  SL("sl", "", "Slovenščina", false),
  SO("so", "", "Soomaali", false),
  SQ("sq", "", "Shqiptare", false),
  SR("sr", "", "Српски", false),
  SU("su", "", "Sundanis", false),
  SV("sv", "", "svenska", false),
  SW("sw", "", "Kiswahili", false),
  TA("ta", "", "தமிழ்", false),
  TE("te", "", "తెలుగు", false),
  TG("tg", "", "Тоҷикӣ", false),
  TK("tk", "", "Türkmenler", false),
  TR("tr", "", "Türk", false),
  UG("ug", "", "ئۇيغۇر", false),
  UK("uk", "", "Українська", false),
  UR("ur", "", "اردو", false),
  UZ("uz", "", "O'zbek", false),
  YO("yo", "", "Yoruba", false),
  ZU("zu", "", "Zulu", false),
  He("he", "rIL", "עִברִית", false);

  public String code;
  public String country;
  public String displayName;
  public boolean selected;

  /**
   * Every constant is declared with selected false, so at startup no language is marked.
   */
  Language(String code, String country, String displayName, boolean selected) {
    this.code = code;
    this.country = country;
    this.displayName = displayName;
    this.selected = selected;
  }

  public static Language fromDisplayName(String displayName) {
    // TextUtils.isEmpty is true for both null and "", so a null name returns SY without an
    // exception.
    if (TextUtils.isEmpty(displayName)) {
      return SY;
    } else {
      // values() are scanned in declaration order, and the first exact match wins.
      for (Language language : values()) {
        // The comparison is exact and case-sensitive against the current display name. For
        // example, "English" gives EN, while "english" matches nothing and gives SY.
        if (language.getDisplayName().equals(displayName)) return language;
      }
      return SY;
    }
  }

  public String getCountry() {
    return country;
  }

  public String getCode() {
    return code;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Nothing here clears the flag on other constants, so keeping only one selection is up to the
   * caller.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * After a rename, fromDisplayName matches only the new name.
   */
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
