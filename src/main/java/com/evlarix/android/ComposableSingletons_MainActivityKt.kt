/*
 * Holds 158 prebuilt composable lambdas. Each one is made once by composableLambdaInstance from an
 * Int key, a false tracked flag and a shared body INSTANCE, then cast to the function shape its
 * callers invoke. Two shapes occur: row-scoped content that takes RowScope, Composer and Int, and
 * plain content that takes Composer and Int. All fields belong to one object, so they are created
 * together on the first access and then reused. Every caller therefore gets the same lambda object
 * on every recomposition. A field's body class suffix follows the text order of the field names,
 * not their numeric order.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the MainActivity UI, each bound to its own compiled lambda body.
object `ComposableSingletons$MainActivityKt` {

  /**
   * lambda_1 wraps body $1. Object fields are set in declaration order during class
   * initialization, which the JVM runs once under its own lock. The first read of any field in
   * this object therefore builds all 158 values before it returns, and later reads only load the
   * stored reference.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-721698135, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The body suffix is the field's place in the text order of the names. lambda_1, lambda_10,
   * lambda_100 to lambda_109, lambda_11 and so on through lambda_19 fill places 1 to 70, so
   * lambda_2 is 71st and wraps $71. You cannot find a field's body from its number alone, so read
   * the initializer.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1498574635, false, `ComposableSingletons$MainActivityKt$71`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Counting on from lambda_2 at 71, lambda_20 to lambda_29 take places 72 to 81. That puts
   * lambda_3 at 82, which matches the $82 body it wraps.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1084479404, false, `ComposableSingletons$MainActivityKt$82`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This is the first plain-shape field. The cast to Function2 exposes invoke(Composer, Int), so a
   * caller passes only its composer and the Int, with no RowScope receiver. Generic arguments are
   * erased on the JVM, so at run time the cast checks only that the object implements Function2,
   * not its type arguments.
   */
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-380939431, false, `ComposableSingletons$MainActivityKt$93`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Row-scoped fields need a RowScope as their first argument. A slot typed as RowScope content
   * supplies it when it invokes the lambda, and the body receives that scope. These values cannot
   * be passed where a plain Function2 slot is expected without a matching cast.
   */
  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-853259205, false, `ComposableSingletons$MainActivityKt$104`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_6 wraps $115 because lambda_5 sits at 104 and lambda_50 to lambda_59 fill 105 to 114 in
   * text order.
   */
  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2091297981, false, `ComposableSingletons$MainActivityKt$115`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second argument, false, is the tracked flag handed to the runtime. The body is one shared
   * INSTANCE, so no per-use values reach it when it is wrapped. Every call site that reads
   * lambda_7 runs the same wrapper around the same body.
   */
  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-411620734, false, `ComposableSingletons$MainActivityKt$126`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_8 wraps $137: lambda_7 takes 126 and lambda_70 to lambda_79 take 127 to 136, so the
   * next place is 137.
   */
  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(1306403631, false, `ComposableSingletons$MainActivityKt$137`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1026808131, false, `ComposableSingletons$MainActivityKt$148`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * In text order lambda_10 comes straight after lambda_1 and before lambda_100, so it is second
   * and wraps $2 even though it is the tenth field declared.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(942872512, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_11 wraps $13 because lambda_1, lambda_10 and the ten names lambda_100 to lambda_109
   * fill places 1 to 12 ahead of it.
   */
  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1040704360, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(986965467, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(331551862, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(1930223967, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-1726518402, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_16 wraps $67. lambda_15 is at 57, and only nine three-digit names, lambda_150 to
   * lambda_158, follow it at 58 to 66, because the fields stop at 158.
   */
  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-1707327103, false, `ComposableSingletons$MainActivityKt$67`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * No names longer than lambda_17, lambda_18 and lambda_19 sort between them, so these three take
   * the consecutive places 68, 69 and 70, and their suffixes run in step with their numbers.
   */
  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1552263334, false, `ComposableSingletons$MainActivityKt$68`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-571106264, false, `ComposableSingletons$MainActivityKt$69`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-255016236, false, `ComposableSingletons$MainActivityKt$70`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_20 wraps $72, the place right after lambda_2 at 71, because lambda_20 sorts directly
   * after its two-character prefix.
   */
  internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(379282773, false, `ComposableSingletons$MainActivityKt$72`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-889279877, false, `ComposableSingletons$MainActivityKt$73`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(534193130, false, `ComposableSingletons$MainActivityKt$74`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_23 is plain-shaped while its neighbours are row-scoped. A field's shape does not follow
   * its position in this list, so check the declared type before you hand a field to a slot.
   */
  internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(815813783, false, `ComposableSingletons$MainActivityKt$75`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1168492139, false, `ComposableSingletons$MainActivityKt$76`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1064064254, false, `ComposableSingletons$MainActivityKt$77`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(565304640, false, `ComposableSingletons$MainActivityKt$78`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-658325078, false, `ComposableSingletons$MainActivityKt$79`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1455926828, false, `ComposableSingletons$MainActivityKt$80`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(486304314, false, `ComposableSingletons$MainActivityKt$81`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-639241264, false, `ComposableSingletons$MainActivityKt$83`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The Int in both shapes is the value the caller's composer passes along with the call. The body
   * receives it unchanged through invoke, and this object neither reads nor stores it.
   */
  internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(1576633326, false, `ComposableSingletons$MainActivityKt$84`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(710849345, false, `ComposableSingletons$MainActivityKt$85`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(-329948698, false, `ComposableSingletons$MainActivityKt$86`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1937099557, false, `ComposableSingletons$MainActivityKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(574942801, false, `ComposableSingletons$MainActivityKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1973896403, false, `ComposableSingletons$MainActivityKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1991772154, false, `ComposableSingletons$MainActivityKt$90`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2061420028, false, `ComposableSingletons$MainActivityKt$91`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1005189465, false, `ComposableSingletons$MainActivityKt$92`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_40 wraps $94: lambda_4 is at 93, and lambda_40 is the first of the ten names lambda_40
   * to lambda_49 that follow it.
   */
  internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1074837339, false, `ComposableSingletons$MainActivityKt$94`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(-1764343811, false, `ComposableSingletons$MainActivityKt$95`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1902675256, false, `ComposableSingletons$MainActivityKt$96`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-1588819443, false, `ComposableSingletons$MainActivityKt$97`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1775716710, false, `ComposableSingletons$MainActivityKt$98`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-804141923, false, `ComposableSingletons$MainActivityKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Each field is internal, so code anywhere in the same module can read it, and code outside the
   * module cannot.
   */
  internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(-1318248410, false, `ComposableSingletons$MainActivityKt$100`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(-578798943, false, `ComposableSingletons$MainActivityKt$101`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(-183202825, false, `ComposableSingletons$MainActivityKt$102`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(162288956, false, `ComposableSingletons$MainActivityKt$103`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1191727575, false, `ComposableSingletons$MainActivityKt$105`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Each field is a val and is never reassigned. A composable that receives lambda_51 as a
   * parameter sees the identical object on every pass, so comparing the old and new argument finds
   * no change.
   */
  internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1240008818, false, `ComposableSingletons$MainActivityKt$106`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2130407365, false, `ComposableSingletons$MainActivityKt$107`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1933863421, false, `ComposableSingletons$MainActivityKt$108`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1218050334, false, `ComposableSingletons$MainActivityKt$109`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1830998357, false, `ComposableSingletons$MainActivityKt$110`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-590237090, false, `ComposableSingletons$MainActivityKt$111`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1302092497, false, `ComposableSingletons$MainActivityKt$112`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(416685599, false, `ComposableSingletons$MainActivityKt$113`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1423608288, false, `ComposableSingletons$MainActivityKt$114`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_60 wraps $116: lambda_6 is at 115, and lambda_60 is the first name sorted after it.
   */
  internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-979029421, false, `ComposableSingletons$MainActivityKt$116`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1223921767, false, `ComposableSingletons$MainActivityKt$117`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1717913347, false, `ComposableSingletons$MainActivityKt$118`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(105091292, false, `ComposableSingletons$MainActivityKt$119`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1104709386, false, `ComposableSingletons$MainActivityKt$120`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-43600801, false, `ComposableSingletons$MainActivityKt$121`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Each initializer makes its own composableLambdaInstance call, so each field holds a separate
   * wrapper object. Sharing comes only from reading the same field; two fields are never one
   * object just because their arguments look alike.
   */
  internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(-1426381515, false, `ComposableSingletons$MainActivityKt$122`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(95756484, false, `ComposableSingletons$MainActivityKt$123`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1736436572, false, `ComposableSingletons$MainActivityKt$124`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2069079710, false, `ComposableSingletons$MainActivityKt$125`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_70 wraps $127 because lambda_7 is at 126 and lambda_70 sorts directly after it.
   */
  internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(368396477, false, `ComposableSingletons$MainActivityKt$127`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(-494527860, false, `ComposableSingletons$MainActivityKt$128`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-141716305, false, `ComposableSingletons$MainActivityKt$129`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1491717284, false, `ComposableSingletons$MainActivityKt$130`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1279899929, false, `ComposableSingletons$MainActivityKt$131`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1852799597, false, `ComposableSingletons$MainActivityKt$132`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-414142532, false, `ComposableSingletons$MainActivityKt$133`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(249238195, false, `ComposableSingletons$MainActivityKt$134`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1976383157, false, `ComposableSingletons$MainActivityKt$135`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_79 is plain-shaped and wraps $136, the last of the places 127 to 136 held by lambda_70
   * to lambda_79.
   */
  internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-1834812102, false, `ComposableSingletons$MainActivityKt$136`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_80 wraps $138 rather than $137, because place 137 belongs to lambda_8, which sorts just
   * before it.
   */
  internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(-1157818933, false, `ComposableSingletons$MainActivityKt$138`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(746679983, false, `ComposableSingletons$MainActivityKt$139`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1303728915, false, `ComposableSingletons$MainActivityKt$140`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(-687195955, false, `ComposableSingletons$MainActivityKt$141`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1981623870, false, `ComposableSingletons$MainActivityKt$142`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(-1616316564, false, `ComposableSingletons$MainActivityKt$143`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1636957617, false, `ComposableSingletons$MainActivityKt$144`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(-1271650311, false, `ComposableSingletons$MainActivityKt$145`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(-1403288862, false, `ComposableSingletons$MainActivityKt$146`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-463664394, false, `ComposableSingletons$MainActivityKt$147`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_90 wraps $149: lambda_9 holds 148, and the ten names lambda_90 to lambda_99 then take
   * 149 to 158.
   */
  internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(-1821185686, false, `ComposableSingletons$MainActivityKt$149`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(546259627, false, `ComposableSingletons$MainActivityKt$150`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-772683567, false, `ComposableSingletons$MainActivityKt$151`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1918802061, false, `ComposableSingletons$MainActivityKt$152`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(245212175, false, `ComposableSingletons$MainActivityKt$153`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_95 wraps $154, which is 149 plus 5, the same offset as its last digit within the
   * lambda_90 to lambda_99 run.
   */
  internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(1392676180, false, `ComposableSingletons$MainActivityKt$154`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(555881237, false, `ComposableSingletons$MainActivityKt$155`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-786771786, false, `ComposableSingletons$MainActivityKt$156`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1506083768, false, `ComposableSingletons$MainActivityKt$157`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_99 wraps $158, the highest suffix here, because it is last in text order. lambda_158 is
   * declared last but sorts 66th.
   */
  internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(412397501, false, `ComposableSingletons$MainActivityKt$158`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_100 wraps $3. It sorts right after lambda_1 and lambda_10, so it is third, although it
   * is the hundredth field declared.
   */
  internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(-588658370, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * From lambda_101 to lambda_109 the suffixes run $4 to $12, one step per name, because no
   * shorter name sorts between them.
   */
  internal val lambda_101: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(836381818, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1734148102, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(464255585, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_104: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(15402087, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_105 wraps $8: lambda_100 is at 3, so lambda_105 is five places later.
   */
  internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1732915581, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1277271238, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(384902873, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_108: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1727007328, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_109 ends the run at $12. lambda_110 then jumps to $14, because lambda_11 sorts between
   * them and takes 13.
   */
  internal val lambda_109: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-719937570, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_110 is plain-shaped, so a caller invokes it with only a composer and an Int, even
   * though the fields around it are row-scoped.
   */
  internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(-750304744, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1456978488, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(471717126, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(-1231822585, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(1612352560, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(534203904, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_116 wraps $20: lambda_110 is at 14, and six more places give 20.
   */
  internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(887228390, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(-1300523783, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1385170546, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_119: Function2<Composer, Int, Unit> = composableLambdaInstance(1477109545, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_120 wraps $25, one past lambda_12 at 24. It opens the run lambda_120 to lambda_129 at
   * places 25 to 34.
   */
  internal val lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(-51517358, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_121: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(285378770, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(773425876, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(-1688798119, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_124: Function2<Composer, Int, Unit> = composableLambdaInstance(786166762, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_125: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1848936464, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_126: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(810351890, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_127: Function2<Composer, Int, Unit> = composableLambdaInstance(1395445271, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_128: Function2<Composer, Int, Unit> = composableLambdaInstance(-549202136, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_129: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(239855154, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_130 wraps $36, because lambda_13 takes 35 and lambda_130 is the first name that follows
   * it.
   */
  internal val lambda_130: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1548014668, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_131: Function2<Composer, Int, Unit> = composableLambdaInstance(711140857, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_132: Function2<Composer, Int, Unit> = composableLambdaInstance(-182794054, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_133: Function2<Composer, Int, Unit> = composableLambdaInstance(-1185043712, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_134: Function2<Composer, Int, Unit> = composableLambdaInstance(-643735852, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_135: Function2<Composer, Int, Unit> = composableLambdaInstance(1562038667, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_136: Function2<Composer, Int, Unit> = composableLambdaInstance(2028962776, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_137: Function2<Composer, Int, Unit> = composableLambdaInstance(-673006132, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_138: Function2<Composer, Int, Unit> = composableLambdaInstance(1386916365, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_139: Function2<Composer, Int, Unit> = composableLambdaInstance(1853840474, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * lambda_140 wraps $47, right after lambda_14 at 46. The names up to lambda_149 then fill 47 to
   * 56.
   */
  internal val lambda_140: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(939974217, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_141: Function2<Composer, Int, Unit> = composableLambdaInstance(-2094932335, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_142: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-29390007, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_143: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-431233026, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_144: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-736004825, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_145: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1440968167, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_146: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(613045456, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_147: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1732383548, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_148: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1427611749, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_149: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-690382555, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_150 wraps $58 after lambda_15 at 57. Only lambda_150 to lambda_158 follow it, at 58 to
   * 66.
   */
  internal val lambda_150: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1518305266, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_151: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1851725950, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_152: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1692946816, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_153: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1582771109, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_154: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1478138711, false, `ComposableSingletons$MainActivityKt$62`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_155: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1092220263, false, `ComposableSingletons$MainActivityKt$63`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_156 is plain-shaped and wraps $64, which is 58 plus 6 within the lambda_150 run.
   */
  internal val lambda_156: Function2<Composer, Int, Unit> = composableLambdaInstance(1863492290, false, `ComposableSingletons$MainActivityKt$64`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_157: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1821045451, false, `ComposableSingletons$MainActivityKt$65`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_158 is the last field declared and the last one set during initialization, but it wraps
   * $66, its place in text order. Reading only this field still builds every earlier field first.
   */
  internal val lambda_158: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1492967031, false, `ComposableSingletons$MainActivityKt$66`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
