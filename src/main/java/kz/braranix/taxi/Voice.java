package kz.braranix.taxi;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Safar e'lonlarini ovoz bilan aytadi: "uz" (asosiy) va "ru"; boshqa tillar "uz" ga tushadi.
 */
final class Voice {

  private static final List<String> KEYS = Arrays.asList("found", "minutes", "arrived", "onway", "fare");
  private static final String[] UZ = {"Haydovchi topildi", "%d daqiqada yetib keladi",
    "Haydovchi yetib keldi", "Yo‘lga chiqdik", "Yo‘l haqi %d so‘m"};
  private static final String[] RU = {"Водитель найден", "Приедет через %d минут",
    "Водитель на месте", "Поехали", "Стоимость поездки %d сум"};

  private Voice() {}

  static List<String> found(String lang, int minutes) {
    List<String> words = new ArrayList<>();
    words.add(word(lang, "found"));
    if (minutes > 0) words.add(String.format(Locale.ROOT, word(lang, "minutes"), minutes));
    return words;
  }

  static List<String> fare(String lang, long fare) {
    List<String> words = new ArrayList<>();
    words.add(String.format(Locale.ROOT, word(lang, "fare"), fare));
    return words;
  }

  /** Speaks the list in order; a key ("arrived", "onway") is spoken as its phrase. */
  static void say(Context context, String lang, List<String> words) {
    if (words.isEmpty()) return;
    List<String> lines = new ArrayList<>();
    for (String word : words) lines.add(word(lang, word));
    TextToSpeech[] engine = new TextToSpeech[1];
    // The engine may answer on another thread before the constructor returns; the lock holds that
    // answer until the engine is stored. A failure inside the constructor finds none and is dropped.
    synchronized (engine) {
      engine[0] = new TextToSpeech(context.getApplicationContext(), status -> {
        TextToSpeech tts;
        synchronized (engine) { tts = engine[0]; }
        if (tts == null) return;
        if (status != TextToSpeech.SUCCESS) { tts.shutdown(); return; }
        tts.setLanguage(new Locale("ru".equals(lang) ? "ru" : "uz"));
        // The engine is let go once the last line is spoken
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String id) {}
          @Override public void onDone(String id) { if (id.equals("last")) tts.shutdown(); }
          @Override public void onError(String id) { tts.shutdown(); }
        });
        for (int i = 0; i < lines.size(); i++) {
          tts.speak(lines.get(i), TextToSpeech.QUEUE_ADD, null, i == lines.size() - 1 ? "last" : "line" + i);
        }
      });
    }
  }

  private static String word(String lang, String key) {
    int i = KEYS.indexOf(key);
    return i < 0 ? key : ("ru".equals(lang) ? RU : UZ)[i];
  }
}
