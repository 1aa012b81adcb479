/*
 * Implements a text command console. doCmd splits an input line on spaces and uses reflection to
 * call the public method whose name equals the first word. It passes the whole word array, so each
 * handler reads its arguments from index 1 on. Handlers report app state (user, active book, study
 * times, today's grasped words, one word's record), print the word queue, or read and write string
 * entries in the "configs" preferences. A null result is passed back unchanged as the signal to
 * close the console, and exit returns null after turning off C_LOG_CAN.
 */
package com.brabevel.logs;

import android.content.Context;
import android.content.SharedPreferences;

import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.db.TowordsDB;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.OfflineTime;
import com.brabevel.perference.LocalSetting;
import com.brabevel.recite.OnlineTime;
import com.brabevel.recite.WordQueue;
import com.brabevel.user.User;
import com.brabevel.util.DateUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class TCmd {
    /**
     * A null result stays null, and an empty result stays empty so nothing is appended. Any other
     * text gets a trailing newline so that successive outputs land on separate lines.
     */
    public String doCmd(String cmd) {
        String res = praseCmd(cmd);
        return res == null ? null : (res.length() > 0 ? res + "\n" : "");
    }

    // Looks up a public method named after the first word and calls it with all words
    private String praseCmd(String cmd) {
        String s;
        // Splitting on a single space keeps empty words, so "word  12" gives ["word", "", "12"]
        // and the handler sees an empty args[1].
        String[] cmds = cmd.split(" ");
        Class c = this.getClass();
        try {
            // getMethod finds only public methods, so the private converWordMap helpers can never
            // be reached as commands. Every handler must be public and take exactly one String[].
            Method m = c.getMethod(cmds[0], String[].class);
            // Wrapping the array in Object[] makes invoke pass it as the single argument instead
            // of spreading its elements as separate arguments.
            s = (String) m.invoke(this, new Object[]{cmds});
        } catch (NoSuchMethodException e) {
            s = "";
        } catch (IllegalAccessException e) {
            s = "";
        } catch (InvocationTargetException e) {
            s = "";
        }
        return s;
    }


    public String version(String[] args) {
        return "Towords Version 481";
    }

    public String user(String[] args) {
        return String.format("user_id: %d\nuser_name: %s\nuser_email: %s", User.id, User.name, User.loginName);
    }

    /**
     * The total is also passed to DateUtil.getTimeString after integer division by 1000, so a
     * total of 90500 is formatted from 90.
     */
    public String time(String[] args) {
        OfflineTime ot = OfflineTime.Instance();

        return String.format("在时=%d, 未提题时=%d, 未提案时=%d, 未核题时=%d, 未核案时=%d, 总时=%d(%s)",
                ot.getOnlineTime(),
                ot.getUnuploadQuestionTime(),
                ot.getUnuploadAnswerTime(),
                OnlineTime.unCheckQTime,
                OnlineTime.unCheckATime,
                ot.getTotalTime(),
                DateUtil.getTimeString(ot.getTotalTime() / 1000)
        );
    }

    /**
     * Short alias for wordlist; the queue receives the full argument array, including the command
     * word.
     */
    public String wl(String[] args) {
        return wordlist(args);
    }

    public String wordlist(String[] args) {
        WordQueue queue = WordQueue.Instant();
        return queue.printQueue(args);
    }

    public String exit(String[] args) {
        LocalSetting.setConfig(LocalSetting.ConfigName.C_LOG_CAN, false);
        return null;
    }

    /**
     * Only "grasp t" lists today's grasped words. "grasp" alone, or with any other argument,
     * returns empty output.
     */
    public String grasp(String[] args) {
        return (args.length > 1 && args[1].equals("t")) ? graspToday(args) : "";
    }

    public String gt(String[] args) {
        return graspToday(args);
    }

    public String graspToday(String[] args) {

        OfflineData od = OfflineData.Instance(User.id, Book.id);
        // Rows come from the COUNT_TODAY_GRASP query keyed by today's time. The count in the
        // header comes separately from getTodayGraspNum, so it need not match the number of rows
        // listed.
        ArrayList<Map> words = od.getWordsByCountType(DateUtil.getTodayTime().getTime(), TowordsDB.COUNT_TODAY_GRASP);

        String res = String.format("今日掌握单词 %d\nwordId| body| score| modifyTime| graspTime| syncTag\n", od.getTodayGraspNum());
        for (Map m : words) {
            res += converWordMapToLogShort(m);
        }
        return res;
    }

    /**
     * Every key read here must be present in the map. A missing one makes toString throw, which
     * praseCmd turns into empty output.
     */
    private String converWordMapToLogShort(Map word) {
        return String.format("%s| %s| %s| %s| %s| %s\n",
                word.get("wordId").toString(),
                word.get("body").toString(),
                word.get("score").toString(),
                word.get("modifyTime").toString(),
                word.get("graspTime").toString(),
                word.get("syncTag").toString()
        );
    }

    /**
     * Used by word; its "et" and "rt" header columns are errortimes and righttimes.
     */
    private String converWordMapToLogFull(Map word) {
        return String.format("%s| %s| %s| %s| %s| %s| %s| %s|\n",
                word.get("wordId").toString(),
                word.get("errortimes").toString(),
                word.get("righttimes").toString(),
                word.get("score").toString(),
                word.get("modifyTime").toString(),
                word.get("graspTime").toString(),
                word.get("signal").toString(),
                word.get("syncTag").toString()
        );
    }

    public String today(String[] args) {
        return "今日时间(ms) " + DateUtil.getTodayTime().getTime() + "\n当前时间(ms) " + new Date().getTime();
    }

    public String word(String[] args) {
        String res = "";

        long wordId = 0;
        String body = "";
        // Any argument that parseLong rejects becomes the body. For example, "word 42" looks up id
        // 42, while "word apple" looks up by body.
        if (args.length < 2) {
            res = "请加上body 或者 wordId";
        } else {
            try {
                wordId = Long.parseLong(args[1]);
            } catch (Exception e) {
                body = args[1];
            }
            TowordsDB db = OfflineData.Instance(User.id, Book.id).getDB();
            String cond;
            // Positive ids match directly. Otherwise the id is resolved by a subquery on the
            // paraphrase table's BODY column, with single quotes doubled for the SQL literal, so
            // o'clock becomes o''clock.
            if (wordId > 0) {
                cond = "o.wordId=" + wordId;
            } else {
                cond = String.format("o.wordId=(select p.WORD_ID from %s p WHERE p.BODY='%s')",
                        db.getParaphraseTableName(),
                        body.replace("'", "''"));
            }
            Map map = db.getWordByCondition(cond);
            // When nothing matches, res stays empty and nothing is printed.
            if (map != null) {
                res = "wordId| et| rt| score| mt| gt| signal| syncTag\n"
                        + converWordMapToLogFull(map);
            }
        }

        return res;
    }

    public String help(String[] args) {
        return "详见wiki页面，或联系android开发人员";
    }

    public String book(String[] args) {
        ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
        return String.format("book_name: %s\nbook_id: %d", bookShot.getNameZh(), bookShot.getBookId());
    }

    /**
     * Needs a name and a value. Names not starting with C_ get the current user id and then the
     * book id appended, so "abc" with user 7 and book 3 is stored as "abc73", while C_ names are
     * not suffixed. commit writes synchronously, and the echo shows the final key.
     */
    public String set(String[] args) {
        String s;
        if (args.length >= 3) {
            try {
                String name = args[1];
                String value = args[2];
                SharedPreferences prefs = TowordsApp.AppContext.getSharedPreferences("configs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                if (!name.startsWith("C_")) {
                    name += String.valueOf(User.id) + String.valueOf(Book.id);
                }
                edit.putString(name, value);
                edit.commit();
                s = name + " = " + value;
            } catch (Exception e) {
                s = e.getMessage();
            }
        } else {
            s = "参数不对";
        }
        return s;
    }

    /**
     * Applies the same suffix rule as set, so set and get with the same name address the same
     * entry. A missing entry prints the text null.
     */
    public String get(String[] args) {
        String s;
        if (args.length >= 2) {
            String name = args[1];
            if (!name.startsWith("C_")) {
                name += String.valueOf(User.id) + String.valueOf(Book.id);
            }
            SharedPreferences prefs = TowordsApp.AppContext.getSharedPreferences("configs", Context.MODE_PRIVATE);
            s = name + " = " + prefs.getString(name, "null");
        } else {
            s = "参数不对";
        }

        return s;
    }
}
