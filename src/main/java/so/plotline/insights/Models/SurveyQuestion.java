/*
 * Represents one survey question and builds lists of questions from JSON. parseQuestions passes
 * every required field through the constructor, applies optional coloring afterwards and drops
 * entries that cannot be read. sampleQuestions returns a fixed one-question list built the same
 * way. The coloring fields are the only ones parseQuestions may change after construction.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.UiHelper;

public class SurveyQuestion {
    public String questionId;
    public String questionType;
    public String question;
    public String description;
    public JSONArray options;
    /**
     * parseQuestions fills this from the question's "onAction" array.
     */
    public JSONArray skipLogic;
    public String buttonText;
    public String textPlaceholder;
    public Integer scaleRangeStart;
    public Integer scaleRangeEnd;
    public String lowLabel;
    public String highLabel;
    public Boolean requestPermission;
    public Integer maxRecordingTime;
    /**
     * Becomes true only when the JSON has isColored set to true, and only in that case are the
     * three colors below replaced.
     */
    public Boolean isColored = false;
    public String promoterColor = "#008000"; // green
    public String passiveColor = "#FFA500"; // orange
    public String detractorColor = "#FF0000"; // red

    /**
     * Stores each argument as given, with no checks, so null arguments stay null.
     */
    public SurveyQuestion(String questionId, String sQuestionT, String sQuestion, String sDescription, JSONArray oOptions, JSONArray oSkipLogic, String sTextBtn, String sTextPh, Integer nMinVal, Integer nMaxVal, String sLeftString, String sRightString, Boolean bRequestPermission, Integer nSeconds)
    {
        this.questionId = questionId;
        this.questionType =  sQuestionT;
        this.question = sQuestion;
        this.description = sDescription;
        this.options = oOptions;
        this.skipLogic =  oSkipLogic;
        this.buttonText = sTextBtn;
        this.textPlaceholder = sTextPh;
        this.scaleRangeStart =  nMinVal;
        this.scaleRangeEnd = nMaxVal;
        this.lowLabel =  sLeftString;
        this.highLabel = sRightString;
        this.requestPermission = bRequestPermission;
        this.maxRecordingTime =  nSeconds;
    }

    /**
     * Returns questions in array order. An entry that lacks any of the fourteen required keys, or
     * has one of the wrong type, is logged and left out. The result can therefore be shorter than
     * the input, and it is empty for an empty array.
     */
    public static List<SurveyQuestion> parseQuestions(JSONArray questionsArray) {
        List<SurveyQuestion> questions = new ArrayList<>();

        for (int i = 0; i < questionsArray.length(); ++i) {
            try {
                JSONObject jsonObject = questionsArray.getJSONObject(i);

                // The JSON key questionText maps to question and onAction maps to skipLogic; every
                // other key is read under its field's name.
                SurveyQuestion questionNew = new SurveyQuestion(jsonObject.getString("questionId"),
                        jsonObject.getString("questionType"), jsonObject.getString("questionText"), jsonObject.getString("description"),
                        jsonObject.getJSONArray("options"), jsonObject.getJSONArray("onAction"), jsonObject.getString("buttonText"), jsonObject.getString("textPlaceholder"), jsonObject.getInt("scaleRangeStart"), jsonObject.getInt("scaleRangeEnd"), jsonObject.getString("lowLabel"), jsonObject.getString("highLabel"), jsonObject.getBoolean("requestPermission"), jsonObject.getInt("maxRecordingTime"));

                // Each color is used only if it is present and accepted by UiHelper.isValidColor;
                // otherwise the default stays, so a rejected promoterColor keeps "#008000". An
                // isColored value that cannot be read as a boolean throws and drops the whole
                // question.
                if (jsonObject.has("isColored") && jsonObject.getBoolean("isColored")) {
                    questionNew.isColored = true;
                    if (jsonObject.has("promoterColor")) {
                        String color = jsonObject.getString("promoterColor");
                        if (UiHelper.isValidColor(color))
                            questionNew.promoterColor = color;
                    }
                    if (jsonObject.has("passiveColor")) {
                        String color = jsonObject.getString("passiveColor");
                        if (UiHelper.isValidColor(color))
                            questionNew.passiveColor = color;
                    }
                    if (jsonObject.has("detractorColor")) {
                        String color = jsonObject.getString("detractorColor");
                        if (UiHelper.isValidColor(color))
                            questionNew.detractorColor = color;
                    }
                }

                questions.add(questionNew);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return questions;
    }


    /**
     * Sample question list with a single multiple choice question
     */

    public static List<SurveyQuestion> sampleQuestions() {
        List<SurveyQuestion> questions = new ArrayList<>();
        try{

            // 1. Create optionsArray
            JSONArray optionsArray = new JSONArray();

            // Four options, with ids option1 to option4, added in display order.
            JSONObject option1 = new JSONObject();
            JSONObject option2 = new JSONObject();
            JSONObject option3 = new JSONObject();
            JSONObject option4 = new JSONObject();
            option1.put("optionId", "option1");
            option1.put("optionText", "Product-Led User Research");
            optionsArray.put(option1);
            option2.put("optionId", "option2");
            option2.put("optionText", "Cold calling users");
            optionsArray.put(option2);
            option3.put("optionId", "option3");
            option3.put("optionText", "Email Surveys");
            optionsArray.put(option3);
            option4.put("optionId", "option4");
            option4.put("optionText", "Something Else");
            optionsArray.put(option4);

            // 2. Create sampleQuestion
            JSONArray onAction = new JSONArray();

            // Empty skip logic, empty button and placeholder text, a scale from 0 to 0 with empty
            // labels, no permission request, and 10 for maxRecordingTime.
            SurveyQuestion sampleQuestion = new SurveyQuestion(
                    "question123","MCQ_SINGLE_CHOICE",
                    "What is the fastest way to get user inputs?",
                    "This will help us improve your experience",
                    optionsArray, onAction, "", "", 0,
                    0, "", "",false ,10);

            questions.add(sampleQuestion);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }
}
