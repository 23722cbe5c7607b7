/*
 * Backend stand-in: the endpoints of exams and surveys (papers, answers, scoring, my answers).
 */
package standin;

final class ExamApi {

    private ExamApi() {
    }

    static void register() {
    }
}
