/*
 * Keeps app-wide lookup data in static fields that loadResources fills from Android resources:
 * shaped display names, two-way maps between numeric ids and those names, province and city lists,
 * date picker choices, answer colors, screen density and precomputed pixel spacings. Nearly every
 * other method reads these fields, so loadResources has to run first. The rest of the code formats
 * shaped Persian labels for questions and study maps. It also builds pressed/normal state
 * drawables and color lists, and hands out process-wide integer ids.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.actions.MapDownloadAction;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.models.ModelQuestion;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class KamanResources {
	/**
	 * Keyed by the category's position in the CategoryTitles resource array, starting at 0.
	 */
	public static HashMap<Integer, Category> categories;
    /**
     * Each pair holds an id from ExamIDs and the name at the same position in ExamNames.
     */
    public static ArrayList<Pair<Integer, String>> examNames;

	/**
	 * Id-to-name maps, built from a key resource array and the shaped value array at matching
	 * positions.
	 */
	public static HashMap<Integer, String> studyYearNames;
	public static HashMap<Integer, String> studyFieldNames;	
	public static HashMap<Integer, String> genderNames;

	/**
	 * Inverse maps from shaped name back to id, built from the same parallel arrays.
	 */
	public static HashMap<String, Integer> studyYearIds;
	public static HashMap<String, Integer> studyFieldIds;
	public static HashMap<String, Integer> genderIds;

	public static String[] studyYearValues;
	public static String[] studyFieldValues;
	public static String[] genderValues;

	public static String[] provinces;
	public static List<String[]> citiesByProvince = new ArrayList<String[]>();

	/**
	 * Filled by loadResources with "1" to "31".
	 */
	private static final String[] dayNumbers = new String[31];
	private static final String[] monthNames =  new String[] {
        "فروردین", "اردیبهشت", "خرداد", "تیر",
            "مرداد", "شهریور", "مهر", "آبان",
            "آذر", "دی", "بهمن", "اسفند"
    };
	/**
	 * Filled by loadResources with the years 1300 to 1399 as strings.
	 */
	private static final String[] yearNumbers = new String[100];

    /**
     * Day, month and year choice arrays, in that order.
     */
    public static ArrayList<String[]> choiceLists;

    /**
     * Lazily filled by classId, and it draws from the same idCounter as nextId, so class ids and
     * other ids never repeat.
     */
    static HashMap<Class, Integer> classIds = new HashMap<Class, Integer>();
    static AtomicInteger idCounter = new AtomicInteger(0);

    public static int correctColor;
    public static int wrongColor;
    public static int noAnswerColor;
    public static float screenXdpi, density;
    /**
     * Pixel sizes of the dp amounts in their names, computed once by loadResources from the
     * display density.
     */
    public static int spacing50, spacing30, spacing25, spacing20, spacing15, spacing10, spacing5, spacing2, spacing1;

    /**
     * Scales only the HSV brightness, so a factor of 0.8 turns a brightness of 0.5 into 0.4 and
     * leaves hue and saturation as they were.
     */
    public static int darkenColor(int color, float factor){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }

    /**
     * Brightness becomes (1 + v) * factor, so v = 0.5 with factor 0.6 gives 0.9.
     */
    public static int lightenColor(int color, float factor){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (1 + hsv[2]) * factor;
        return Color.HSVToColor(hsv);
    }

	public static String questionNumberText(ModelQuestion question) {
		return ArabicShaper.shape("سوال " + question.getOrder());
	}

    public static String ofTotalQuestionsText(int total) {
        return ArabicShaper.shape(String.format("از مجموع %d سوال", total));
    }

    public static int answerColor(ModelQuestion question) {
        // A LastAnswer of zero or less means the question has no answer yet.
        if(question.LastAnswer <= 0)
            return noAnswerColor;
        return question.LastAnswer == question.Answer ? correctColor : wrongColor;
    }

    public static String questionProgressText(int passed, int total) {
        // passed counts questions already done, so 0 passed out of 10 shows the first question as
        // number 1.
        return ArabicShaper.shape(String.format("سوال %d از %d", passed + 1, total));
    }

    public static String timeRemainingText(int minutes) {
        return ArabicShaper.shape(String.format("زمان باقیمانده %d دقیقه", minutes));
    }

    public static String wrongAnswerText(int wrongAnswers) {
        return ArabicShaper.shape(wrongAnswers + " پاسخ اشتباه");
    }

    public static String correctAnswerText(int correctAnswers) {
        return ArabicShaper.shape(correctAnswers + " پاسخ درست");
    }

    public static String unansweredText(int unansweredQuestions) {
        return ArabicShaper.shape(unansweredQuestions + " بدون پاسخ");
    }

    public static String priceGroupMessage(String price){
        return ArabicShaper.shape("خرید مجموعه با قیمت " + price);
    }


    /**
     * Video titles are the type name plus the title, and white paper titles are the title plus the
     * abstract. Any other type gets the type name, the title and the abstract.
     */
    public static String studyMapTitle(ModelStudyMap map){
        return map.Type == ContentType.Video.getValue() ? studyTypeName(map.Type) + " " + map.Title:
                map.Type == ContentType.WhitePaper.getValue() ? map.Title + " " + map.Abstract:
                        (studyTypeName(map.Type) + " " + map.Title + " " + map.Abstract);
    }

    public static void startStudyMapAction(Context context, ModelStudyMap map, String msg){
        // The action gets the message and the title worked out above. The null and false arguments
        // are passed as they are.
        new MapDownloadAction(null, context, map, msg, studyMapTitle(map), false).StartAction(null);
    }

    public static String studyTypeName(int type){
        return type == ContentType.Exam.getValue() ? ArabicShaper.shape("آزمون") :
                type == ContentType.Video.getValue() ? ArabicShaper.shape("ویدیو") :
                        ArabicShaper.shape("آزمون");
    }

	public static String[] getMonthNames() {
		return monthNames;
	}

	public static String monthName(int monthId) {
		return monthNames[monthId];
	}

	public static int monthNumber(String month) {
		// indexOf returns -1 for an unknown name, so the result is 0 then. A known name gives its
		// 1-based month number.
		return Arrays.asList(monthNames).indexOf(month) + 1;
	}

	public static String[] getDayNumbers() {
		return dayNumbers;
	}

	public static String[] getYearNumbers() {
		return yearNumbers;
	}

	public static int yearIndex(String year) {
		return Arrays.asList(yearNumbers).indexOf(year);
	}

	/*
	 * The index of the province as known by the application should be used when
	 * passing a province as a parameter
	 */
	public static String[] citiesOfProvince(int provinceIndex) {
		if (provinceIndex >= citiesByProvince.size() || provinceIndex < 0)
			return citiesByProvince.get(provinceIndex);
		else
			return citiesByProvince.get(provinceIndex);
	}

	public static int cityIndex(int provinceIndex, String city) {
		// Province index and city lists line up because loadResources appends the city arrays in
		// the order of the Province array.
		return Arrays.asList(citiesByProvince.get(provinceIndex)).indexOf(city);
	}

	public static String[] getProvinces() {
		return provinces;
	}

	public static int provinceIndex(String province) {
		return Arrays.asList(provinces).indexOf(province);
	}

	public static String genderName(int id) {
		String result = genderNames.get(id);
		// Ids missing from the map fall back to a fixed "not selected" label.
		return result == null ? "انتخاب نشده" : result;
	}

	public static String studyYearName(int id) {
		String result = studyYearNames.get(id);
		return result == null ? "انتخاب نشده" : result;
	}

	public static String studyFieldName(int id) {
		String result = studyFieldNames.get(id);
		return result == null ? "انتخاب نشده" : result;
	}

	public static int genderIndex(String genderName) {
		// indexInArray returns 0 when nothing matches, so an unknown name gives the first entry's
		// index.
		return indexInArray(genderName, genderValues);
	}

	public static int studyFieldIndex(String studyFieldName) {
		return indexInArray(studyFieldName, studyFieldValues);
	}

	public static int studyYearIndex(String studyYearName) {
		return indexInArray(studyYearName, studyYearValues);
	}

	public static int genderId(String genderName) {
		// An unknown name makes the map return null, and unboxing it to int throws
		// NullPointerException.
		return genderIds.get(genderName);
	}

	public static int studyFieldId(String studyFieldName) {
		return studyFieldIds.get(studyFieldName);
	}

	public static int studyYearId(String studyYearName) {
		return studyYearIds.get(studyYearName);
	}

    public static boolean isValidOptionCount(int choicesCount){
        return choicesCount == 2 || choicesCount == 4 || choicesCount == 8;
    }

    public static int nextId(){
        return idCounter.incrementAndGet();
    }

    public static int classId(Class cls){
        int id;
        // The first call for a class stores a fresh id, and later calls return that same id.
        if(classIds.containsKey(cls))
            id = classIds.get(cls);
        else
            classIds.put(cls, id = nextId());
        return id;
    }

    public static void setStateBackground(View view, int stateNormalColor, int stateActiveColor) {
        // setBackground is used on newer API levels; older ones fall back to the deprecated
        // setBackgroundDrawable. The arguments are swapped on purpose, because
        // createColorStateDrawable takes the active color first.
        if(Build.VERSION.SDK_INT > 16)
            view.setBackground(createColorStateDrawable(stateActiveColor, stateNormalColor));
        else
            view.setBackgroundDrawable(createColorStateDrawable(stateActiveColor, stateNormalColor));
    }

    public static StateListDrawable createTrackedCircleDrawable(int stateActiveColor, int stateNormalColor, ArrayList<Paint> stateActivePaints, ArrayList<Paint> stateNormalPaints) {

        ShapeDrawable s = new ShapeDrawable(new OvalShape());
        s.getPaint().setColor(stateActiveColor);
        // Collecting the Paint objects lets the caller recolor the circle later without building a
        // new drawable.
        if(stateActivePaints != null)
            stateActivePaints.add(s.getPaint());

        ShapeDrawable s2 = new ShapeDrawable(new OvalShape());
        s2.getPaint().setColor(stateNormalColor);
        if(stateNormalPaints != null)
            stateNormalPaints.add(s2.getPaint());

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches. The empty state matches everything,
        // so the pressed entry has to come first.
        states.addState(new int[] {android.R.attr.state_pressed}, s);
        states.addState(new int[] {}, s2);
        return states;
    }

	public static StateListDrawable createCircleDrawable(int stateActiveColor, int stateNormalColor) {
		return createTrackedCircleDrawable(stateActiveColor, stateNormalColor, null, null);
	}

	public static StateListDrawable createColorStateDrawable(int stateActiveColor, int stateNormalColor) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(stateActiveColor));
		states.addState(new int[] {}, new ColorDrawable(stateNormalColor));
		return states;
	}

	public static ColorStateList createColorStateList(int stateActiveColor, int stateNormalColor) {
		// A negative attribute means "not in this state", so the second row matches any state that
		// is not pressed.
		int[][] states = new int[][] {
				new int[] {android.R.attr.state_pressed}, // pressed
		        new int[] {-android.R.attr.state_pressed}, // not pressed
		};

		int[] colors = new int[] {
		        stateActiveColor,
		        stateNormalColor
		};

		ColorStateList myList = new ColorStateList(states, colors);
		return myList;
	}
	
	public static int dpToPx(int dpValue) {
	    // With density 1.5, 5 dp gives 7.5, which rounds to 8 px.
	    return Math.round((float)dpValue * density);
	}

	/*
	 * Method to easily load resources
	 */
	@SuppressWarnings("deprecation")
	public static void loadResources(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// density must be set before the dpToPx calls below, since they read it.
		screenXdpi = displayMetrics.xdpi;
		density = displayMetrics.density;
        spacing1 = dpToPx(1);
        spacing2 = dpToPx(2);
        spacing5 = dpToPx(5);
        spacing10 = dpToPx(10);
        spacing15 = dpToPx(15);
        spacing20 = dpToPx(20);
        spacing25 = dpToPx(25);
        spacing30 = dpToPx(30);
        spacing50 = dpToPx(50);
		
		// Values are shaped first because the name and id maps below store these shaped strings.
		genderValues = loadLocalizedStrings(context, R.array.GenderValues);
		studyYearValues = loadLocalizedStrings(context, R.array.StudyYearValues);
		studyFieldValues = loadLocalizedStrings(context, R.array.StudyFieldValues);

		genderNames = buildIntToStringMap(context, R.array.GenderKeys, genderValues);
		studyFieldNames = buildIntToStringMap(context, R.array.StudyFieldKeys, studyFieldValues);
		studyYearNames = buildIntToStringMap(context, R.array.StudyYearKeys, studyYearValues);

		genderIds = buildStringToIntMap(context, R.array.GenderKeys, genderValues);
		studyFieldIds = buildStringToIntMap(context, R.array.StudyFieldKeys, studyFieldValues);
		studyYearIds = buildStringToIntMap(context, R.array.StudyYearKeys, studyYearValues);

        categories = loadCategories(context);
		
		provinces = context.getResources().getStringArray(R.array.Province);

		// Each call appends to citiesByProvince, and the append order has to match the Province
		// array so that index lookups line up.
		citiesByProvince
				.add(context.getResources().getStringArray(R.array.azarbayejansharghi));
		citiesByProvince
				.add(context.getResources().getStringArray(R.array.azarbayejangharbi));
		citiesByProvince.add(context.getResources().getStringArray(R.array.ardebil));
		citiesByProvince.add(context.getResources().getStringArray(R.array.esfehan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.alborz));
		citiesByProvince.add(context.getResources().getStringArray(R.array.ilam));
		citiesByProvince.add(context.getResources().getStringArray(R.array.bushehr));
		citiesByProvince.add(context.getResources().getStringArray(R.array.tehran));
		citiesByProvince
				.add(context.getResources().getStringArray(R.array.charmahal));
		citiesByProvince.add(context.getResources().getStringArray(R.array.khorasanJunubi));
		citiesByProvince.add(context.getResources().getStringArray(R.array.khorasanRazavi));
		citiesByProvince.add(context.getResources().getStringArray(R.array.khorasanShomali));
		citiesByProvince.add(context.getResources().getStringArray(R.array.khuzestan));

		citiesByProvince.add(context.getResources().getStringArray(R.array.zanjan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.semnan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.sistanbaluchestan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.fars));
		citiesByProvince.add(context.getResources().getStringArray(R.array.qazvin));
		citiesByProvince.add(context.getResources().getStringArray(R.array.qom));
		citiesByProvince.add(context.getResources().getStringArray(R.array.kurdestan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.kerman));
		citiesByProvince.add(context.getResources().getStringArray(R.array.kermanshah));
		citiesByProvince.add(context.getResources().getStringArray(R.array.kokiluyie));

		citiesByProvince.add(context.getResources().getStringArray(R.array.golestan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.gilan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.lorestan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.mazandaran));
		citiesByProvince.add(context.getResources().getStringArray(R.array.markazi));
		citiesByProvince.add(context.getResources().getStringArray(R.array.hormozgan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.hamedan));
		citiesByProvince.add(context.getResources().getStringArray(R.array.yazd));

		// A single loop fills both arrays: counter runs 0 to 99 for the years, and only its first
		// 31 values also fill the day numbers.
		for (int i = 1300, counter = 0; i < 1400; i++, counter++) {
			if (counter < 31)
				dayNumbers[counter] = String.valueOf(counter + 1);
			yearNumbers[counter] = String.valueOf(i);
		}

        choiceLists = new ArrayList<String[]>(3);
        choiceLists.add(dayNumbers);
        choiceLists.add(monthNames);
        choiceLists.add(yearNumbers);

        correctColor = context.getResources().getColor(R.color.KamanQuestionCorrect);
        noAnswerColor = context.getResources().getColor(R.color.KamanQuestionNoAnswer);
        wrongColor = context.getResources().getColor(R.color.KamanQuestionWrong);

        examNames = new ArrayList<Pair<Integer, String>>();
        String[] exams = context.getResources().getStringArray(R.array.ExamNames);
        int[] ids = context.getResources().getIntArray(R.array.ExamIDs);
        // ExamIDs must hold at least as many entries as ExamNames, or ids[i] throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < exams.length; i++)
            examNames.add(new Pair<Integer, String>(ids[i], exams[i]));
	}

    protected static HashMap<Integer, Category> loadCategories(Context context){
        HashMap<Integer, Category> result = new HashMap<Integer, Category>();
        int titleId = 0;
        String[] titles = context.getResources().getStringArray(R.array.CategoryTitles);
        String[] colors = context.getResources().getStringArray(R.array.CategoryColors);

        // Ids follow title order, and each title's color comes from the same position in
        // CategoryColors. Color.parseColor throws IllegalArgumentException on a string it cannot
        // parse.
        for(String title : titles) {
            Category category = new Category(titleId, ArabicShaper.shape(title), Color.parseColor(colors[titleId]));
            result.put(titleId++, category);
        }
        return result;
    }

    protected static HashMap<Integer, String> buildIntToStringMap(Context context, int keyResourceID, String[] values){
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        int[] keys = context.getResources().getIntArray(keyResourceID);
        // Values must be at least as long as keys. If a key repeats, the later value replaces the
        // earlier one.
        for(int i = 0; i < keys.length; i++)
            map.put(keys[i], values[i]);
        return map;
    }

    protected static HashMap<String, Integer> buildStringToIntMap(Context context, int keyResourceID, String[] values){
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        int[] keys = context.getResources().getIntArray(keyResourceID);
        // If a name repeats, the id that comes later is kept.
        for(int i = 0; i < keys.length; i++)
            map.put(values[i], keys[i]);
        return map;
    }

    protected static String[] loadLocalizedStrings(Context context, int resourceId){
        String[] result = context.getResources().getStringArray(resourceId);
        // Each string is shaped in place in the array that getStringArray returned.
        for(int i = 0; i < result.length; i++)
            result[i] = ArabicShaper.shape(result[i]);
        return result;
    }

	protected static int indexInArray(String item, String[] array){
        int counter = 0;
        // Calls element.equals, so a null element in the array throws NullPointerException. An
        // item that is not found returns 0, not -1.
        for(String element : array){
            if(element.equals(item))
                return counter;
            counter++;
        }
        return 0;
    }
}
