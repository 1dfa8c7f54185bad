/*
 * Runs one vocabulary quiz: it loads the questions for a section and level, shows them one at a
 * time with five choices, marks each answer and ends on a report page with the score. Control
 * enters through billing. onStart and onBillingConnected both call loadInventory, whose results
 * reach handleInventoryLoaded. That method toggles ads and, on its first call only, reads the
 * section and level extras and calls startQuiz. startQuiz resets the counters and shows question
 * 0. The next button walks questionIndex forward until showQuestion switches to showReport, whose
 * next-quiz button restarts the cycle in place.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.config.QuizBuilder;
import app.lesson.AnalyticsLogger;
import app.lesson.DatabaseHelper;
import app.vocab.BillingProduct;
import app.vocab.Question;
import app.vocab.ScoreCell;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.util.List;

/**
 * A single quiz page
 */
public class QuizActivity extends CommonActivity {
    
    private TextView labelDescription;
    /**
     * Score cell of the running quiz; the next-quiz handler reads its level field as the section
     * number and its step field as the level number.
     */
    private ScoreCell progress;
    private TextView questionNumber;
    private TextView questionCount;
    private TextView questionType;
    private TextView questionText;
    private RadioGroup answerGroup;
    /**
     * Five radio buttons; showQuestion fills them from choices[0..4], so every question needs at
     * least five choices.
     */
    private RadioButton[] answerButtons;
    private TextView resultLabel;
    private View headerContainer;
    private View quizLayout;
    private View resultContainer;
    private View checkButton;
    private View nextButton;
    private List<Question> questions;
    /**
     * Zero-based index of the shown question; the next button adds one to it.
     */
    private int questionIndex;
    /**
     * Raised only by showResult on a match and reset by startQuiz; showReport turns it into the
     * percentage.
     */
    private int correctCount;
    /**
     * Lets the intent extras start a quiz only on the first inventory result; later results from
     * onStart, billing reconnects or the async listener only toggle ads.
     */
    private boolean intentHandled;
    
    
    /**
     * Indexed with section - 1 in startQuiz, so sections run from 1 to 11.
     */
    private final int[] sectionNames = {       
            R.string.section_01, 
            R.string.section_02,
            R.string.section_03,
            R.string.section_04,
            R.string.section_05,
            R.string.section_06,
            R.string.section_07,
            R.string.section_08,
            R.string.section_09,
            R.string.section_10,
            R.string.section_11
        };
    
    /**
     * Indexed with level - 1 in startQuiz, so levels run from 1 to 10.
     */
    private final int[] levelNames = new int[] {
            R.string.vocab_quiz_27,
            R.string.vocab_quiz_28,
            R.string.vocab_quiz_29,
            R.string.vocab_quiz_30,
            R.string.vocab_quiz_31,
            R.string.vocab_quiz_32,
            R.string.vocab_quiz_33,
            R.string.vocab_quiz_34,
            R.string.vocab_quiz_35,
            R.string.vocab_quiz_36
    };

    /**
     * Compares the picked child index with question.correctIndex. Example: correctIndex 2, answer
     * 4 gives the incorrect label, colours button 4 with text_incorrect and button 2 with
     * text_correct, then reveals the result container holding the next button.
     */
    private void showResult(Question question, int answer) {
        int colorCorrect = getResources().getColor(R.color.text_correct);
        int colorIncorrect = getResources().getColor(R.color.text_incorrect);
        if (question.correctIndex == answer) {
            resultLabel.setText(R.string.quiz_page_06);
            resultLabel.setTextColor(colorCorrect);
            correctCount++;
        } else {
            resultLabel.setText(R.string.quiz_page_07);
            resultLabel.setTextColor(colorIncorrect);
            answerButtons[answer].setTextColor(colorIncorrect);
        }
        answerButtons[question.correctIndex].setTextColor(colorCorrect);
        resultContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout, caches views and wires the static listeners; the quiz and report
     * layouts stay hidden until startQuiz shows the first question.
     */
    private void initViews() {
        setContentView(R.layout.activity_quiz);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.vocab_quiz_01);
            bar.setDisplayHomeAsUpEnabled(true);
        }
        
        quizLayout = findViewById(R.id.quiz_layout);
        headerContainer = findViewById(R.id.header_container);
        labelDescription = findViewById(R.id.quiz_label_description);
        questionNumber = findViewById(R.id.quiz_question_number);
        questionCount = findViewById(R.id.quiz_question_count);
        questionType = findViewById(R.id.quiz_question_type);
        questionText = findViewById(R.id.quiz_question_txt);
        answerGroup = findViewById(R.id.quiz_answer_group);
        // Any change of selection enables the check button, so an answer must be picked before it
        // can be checked.
        answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkButton.setEnabled(true);
            }
        });
        
        answerButtons = new RadioButton[5];
        answerButtons[0] = findViewById(R.id.quiz_answer0);
        answerButtons[1] = findViewById(R.id.quiz_answer1);
        answerButtons[2] = findViewById(R.id.quiz_answer2);
        answerButtons[3] = findViewById(R.id.quiz_answer3);
        answerButtons[4] = findViewById(R.id.quiz_answer4);
        checkButton = findViewById(R.id.check_btn);
        
        resultContainer = findViewById(R.id.result_container);
        resultLabel = findViewById(R.id.quiz_label_result);
        nextButton = findViewById(R.id.next_btn);
        // Past the last question showQuestion shows the report instead of a question.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showQuestion(QuizActivity.this.questionIndex + 1);
            }
        });
        
        reportLayout = findViewById(R.id.report_layout);
        reportCorrectCount = findViewById(R.id.report_correct_count);
        reportIncorrectCount = findViewById(R.id.report_incorrect_count);
        reportScore = findViewById(R.id.report_score);
        reportGrade = findViewById(R.id.report_grade);
        reportButton = findViewById(R.id.report_btn);
        reportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsLogger.logActionEvent(getApplication(), "Report Page", "");
                Intent intent = new Intent(QuizActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });
        
        nextQuizButton = findViewById(R.id.next_quiz_btn);
        // Moves to the following cell: level 3 step 4 becomes section 3 level 5, while level 3
        // step 10 wraps to section 4 level 1; showReport hides this button when
        // progress.isFinalCell() holds.
        nextQuizButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int newSection = progress.level;
                int newLevel = progress.step + 1;
                if (newLevel > 10) {
                    newLevel = 1;
                    newSection++;
                }
                startQuiz(newSection, newLevel);
            }
        });
        
        quizLayout.setVisibility(View.GONE);
        reportLayout.setVisibility(View.GONE);
    }
    
    private void handleInventoryLoaded(SparseArray<BillingProduct> products) {
        // A null product list, as sent after a failed load, is treated like premium, so ads are
        // hidden.
        if (products == null || BillingProduct.isPremiumIn(products)) {
            hideAds();
        } else {
            showAds();
        }
        if (!intentHandled) {
            intentHandled = true;
            Intent intent = getIntent();
            // Both extras default to 1, giving section 1 level 1 when the intent carries none.
            int section = intent.getIntExtra("section", 1);
            int level = intent.getIntExtra("level", 1);
            startQuiz(section, level);
        }
    }

    /**
     * Shows the question at index or, once index reaches the list size, the report; it also resets
     * the radio group, colours, enabled states and the result panel left over from the previous
     * question.
     */
    private void showQuestion(int index) {
        if (index >= questions.size()) {
            showReport();
            return;
        }
        headerContainer.setBackgroundColor(getResources().getColor(R.color.header_bg_gray));
        quizLayout.setVisibility(View.VISIBLE);
        reportLayout.setVisibility(View.GONE);
        questionIndex = index;
        
        // Event label is section-level-index, for example "3-5-0" for the first question.
        AnalyticsLogger.logActionEvent(getApplication(), "Quiz Begin", progress.level + "-" + progress.step + "-" + index);
        
        final Question question = questions.get(index);
        // Definition-to-word questions show the definition in a normal face; other types show the
        // prompt word in bold.
        if (question.type == Question.QuestionType.DEFINITION_TO_WORD) {
            labelDescription.setText(R.string.quiz_page_01);
            questionType.setText(R.string.quiz_page_03);
            questionText.setTypeface(null, Typeface.NORMAL);
        } else {
            labelDescription.setText(R.string.quiz_page_02);
            questionType.setText(R.string.quiz_page_04);
            questionText.setTypeface(null, Typeface.BOLD);
        }
        
        // Shown number is one-based, while the count is the list size.
        questionNumber.setText(String.valueOf(index + 1));
        questionCount.setText(String.valueOf(questions.size()));
        questionText.setText(question.questionText);
        answerGroup.clearCheck();
        for (int i = 0; i < answerButtons.length; i++) {
            RadioButton button = answerButtons[i];
            button.setText(question.choices[i]);
            button.setTextColor(getResources().getColor(R.color.text_normal));
            button.setEnabled(true); 
        }
        // Disabled after clearCheck, because clearing the selection can fire the checked-change
        // listener that would enable it.
        checkButton.setEnabled(false);
        answerGroup.setEnabled(true);
        // The listener is replaced for each question so that it captures the current question;
        // after marking, it disables all choices so the answer cannot be changed.
        checkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View checked = answerGroup.findViewById(answerGroup.getCheckedRadioButtonId());
                // indexOfChild maps the checked view to an index, which matches answerButtons only
                // while the five buttons are the group's children in that order.
                showResult(question, answerGroup.indexOfChild(checked));
                checkButton.setEnabled(false);
                for (int i = 0; i < answerButtons.length; i++) {
                    answerButtons[i].setEnabled(false);
                }
            }
        });
        resultContainer.setVisibility(View.GONE);
    }

    /**
     * Integer percentage that truncates: 7 correct out of 9 gives 700 / 9 = 77, which is saved on
     * the cell before the report is filled.
     */
    private void showReport() {
        int score = correctCount * 100 / questions.size();
        progress.saveScore(this, score);
        
        AnalyticsLogger.logActionEvent(getApplication(), "Quiz End", progress.level + "-" + progress.step);
        
        resultContainer.setVisibility(View.GONE);
        headerContainer.setBackgroundColor(getResources().getColor(R.color.header_bg));
        quizLayout.setVisibility(View.GONE);
        reportLayout.setVisibility(View.VISIBLE);
        
        reportCorrectCount.setText(String.valueOf(correctCount));
        reportIncorrectCount.setText(String.valueOf(questions.size() - correctCount));
        reportScore.setText(score + " %");
        reportGrade.setText(ScoreCell.scoreToGrade(score));
        
        // INVISIBLE rather than GONE keeps the button's space in the report layout.
        nextQuizButton.setVisibility(progress.isFinalCell() ? View.INVISIBLE : View.VISIBLE);
    }
    
    private View reportLayout;
    private TextView reportCorrectCount;
    private TextView reportIncorrectCount;
    private TextView reportScore;
    private TextView reportGrade;
    private View reportButton;
    private View nextQuizButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                        
        initViews();
        // initViews must run first, because the inventory path reached from onStart uses the
        // cached views.
        intentHandled = false;
        AnalyticsLogger.logScreenView(getApplication(), "Quiz Screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the quiz and returns to the previous screen.
        switch (item.getItemId()) { 
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadInventory();
    }   
    
    @Override
    public boolean needsBillingService() {
        return true;
    }
    
    @Override
    public void onBillingConnected(IInAppBillingService billingService) {
        loadInventory();
    }
    
    /**
     * loadProducts both returns a product list and reports later through the listener, so
     * handleInventoryLoaded can run several times per load; a null return is handled like a failed
     * load.
     */
    void loadInventory() {
        SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> products) {
                handleInventoryLoaded(products);
            }
            @Override
            public void onFailed() {
                handleInventoryLoaded(null);
            }
        });
        handleInventoryLoaded(products);
    }

    /**
     * Both arguments are one-based. It looks up the score cell, builds its question list from the
     * writable database, sets the section and level labels, clears the counters and shows question
     * 0.
     */
    public void startQuiz(int section, int level) {
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        progress = ScoreCell.getCell(this, section, level);
        questions = QuizBuilder.buildQuestions(db, progress, 0);
        questionIndex = 0;
        TextView labelSection = findViewById(R.id.quiz_label_section);
        labelSection.setText(sectionNames[section - 1]);
        TextView labelLevel = findViewById(R.id.quiz_label_level);
        labelLevel.setText(levelNames[level - 1]);
        correctCount = 0;
        showQuestion(0);
    }
    
    
}
