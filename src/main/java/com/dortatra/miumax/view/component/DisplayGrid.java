package com.dortatra.miumax.view.component;

import com.dortatra.miumax.utils.FilterMathUtils;
import com.dortatra.miumax.view.controller.DisplayPaneController;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class DisplayGrid extends Region {

  private static final double PREFERRED_WIDTH = 990;
  private static final double PREFERRED_HEIGHT = 315;

  private Canvas canvas;
  private GraphicsContext ctx;
  private Pane pane;

  /** 控制器 */
  private final DisplayPaneController controller;

  public DisplayGrid(DisplayPaneController controller) {
    this.controller = controller;
    initGraphics();
    registerListeners();
  }

  /**
   * 初始化组件
   */
  private void initGraphics() {
    if (Double.compare(getPrefWidth(), 0.0d) <= 0 || Double.compare(getPrefHeight(), 0.0d) <= 0 ||
            Double.compare(getWidth(), 0.0d) <= 0 || Double.compare(getHeight(), 0.0d) <= 0) {
      if (getPrefWidth() > 0 && getPrefHeight() > 0) {
        setPrefSize(getPrefWidth(), getPrefHeight());
      } else {
        setPrefSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
      }
    }
    canvas = new Canvas(PREFERRED_WIDTH, PREFERRED_HEIGHT);

    ctx = canvas.getGraphicsContext2D();
    pane = new Pane(canvas);
    getChildren().setAll(pane);
  }

  private void registerListeners() {
    widthProperty().addListener((observable) -> resize());
    heightProperty().addListener((observable -> resize()));
  }

  /**
   * 辅助方法
   * <br>﻿用来获取频率的数量级
   * @param frequency 要获得数量级的频率
   * @return 返回频率的数量级
   */
  private int getFreqOrder(double frequency) {
    int order = 1;
    int j = 10;
    while ((frequency / j) >= 1) {
      j *= 10;
      order++;
    }
    return order;
  }

  /**
   * 辅助方法
   * <br>﻿确定 gain 的步进间隔
   * @return 返回 gain 的步进间隔
   */
  private int getGainStep() {
    int count = 1;
    double heightTemp = prefHeight(-1) - controller.getInsets().getTop() - controller.getInsets().getBottom();
    while (heightTemp / (count++ * 2) > 30);
    while (((int) controller.getMaxGain()) % (count--) != 0);
    return (int) controller.getMaxGain() / (count + 1);
  }

  /**
   * 绘制网格，通过控制器传入预设值进行绘图
   */
  public void drawGrid() {
    // 坐标点转换工具使用的画面矩形
    Rectangle r = new Rectangle(controller.getInsets().getLeft(), controller.getInsets().getTop(),
            PREFERRED_WIDTH - controller.getInsets().getLeft() - controller.getInsets().getRight(), PREFERRED_HEIGHT - controller.getInsets().getTop() - controller.getInsets().getBottom());
    // 画布上用来绘制文字的组件
    Text text = new Text();
    double width = prefWidth(-1); // prefWidth 是节点的首选宽度
    double height = prefHeight(-1);
    Insets insets = controller.getInsets(); // 空白边界，也就是画布四边的留空
    double minFreq = controller.getMinFreq();
    double maxFreq = controller.getMaxFreq();
    double minGain = controller.getMinGain();
    double maxGain = controller.getMaxGain();

    // 加载小字体文件
    Font font = Font.loadFont(Objects.requireNonNull(this.getClass().getResource("/fonts/Roboto-Thin.ttf")).toExternalForm(), 10);
    // 也设置 widget 里面用到的小字体
    text.setFont(font);
    // 设置画布上的画笔字体
    ctx.setFont(font);

    // 清空画布，因为如果不清空的话，每次重新刷新一次，线就更粗了
    ctx.clearRect(0, 0, width, height);

    // 首先绘制频率线，从初始频率开，一直绘完到截止频率
    double freq = controller.getMinFreq(); // 初始频率
    int order = getFreqOrder(freq);
    while (freq <= maxFreq) {
      // 首先绘制主要的竖线
      double pos = FilterMathUtils.transformFrequencyToX(r, maxFreq, minFreq, freq);
      ctx.setStroke(Paint.valueOf("#68686830"));
      ctx.setLineWidth(1);
      ctx.strokeLine(pos + insets.getLeft(), insets.getTop(), pos + insets.getLeft(), height - insets.getBottom());
      // 数量级变化时，或者是首尾频率时，绘制频率文字
      if (order != getFreqOrder(freq) || freq == minFreq || freq == maxFreq) {
        order = getFreqOrder(freq);
        text.setText(String.valueOf((int) freq));
        ctx.setStroke(Paint.valueOf("#686868"));
        if (freq == maxFreq) {
          ctx.strokeText(String.valueOf((int) freq), pos - text.prefWidth(-1) + insets.getLeft(), height - insets.getBottom() + text.prefHeight(-1));
        } else if (freq == minFreq) {
          ctx.strokeText(String.valueOf((int) freq), pos + insets.getLeft(), height - insets.getBottom() + text.prefHeight(-1));
        } else {
          // 减去文字长度的一半，让文字居中在竖线上
          ctx.strokeText(String.valueOf((int) freq), pos - (text.prefWidth(-1) / 2) + insets.getLeft(), height - insets.getBottom() + text.prefHeight(-1));
        }
      }
      // 数量级步进
      freq += Math.pow(10, getFreqOrder(freq) - 1);
    }

    // 确定 gain 横线的步进间隔
    int step = getGainStep();

    // 绘制Gain横线，一直绘制到最小GAIN值
    for (double i = maxGain; i >= minGain; i -= step) {
      double pos = FilterMathUtils.transformBoostToY(r, maxGain, minGain, i);
      ctx.setStroke(Paint.valueOf("#68686830"));
      ctx.setLineWidth(1);
      ctx.strokeLine(insets.getLeft(), pos + insets.getTop(), width - insets.getRight(), pos + insets.getTop());
      ctx.setStroke(Paint.valueOf("#686868"));
      if (i != minGain && i != maxGain) {
        StringBuilder sb = new StringBuilder();
        if (i > 0) {
          sb.append("+").append((int) i);
        } else if (i < 0) {
          sb.append((int) i);
        } else {
          sb.append("0dB");
        }
        text.setText(sb.toString());
        ctx.strokeText(sb.toString(), insets.getLeft() - 5 - text.prefWidth(-1), pos + (text.prefHeight(-1) / 2) - 3 + insets.getTop()); // 文字放在左侧留空处，并与横线垂直居中
      }
    }
    ctx.setStroke(Paint.valueOf("#686868"));
    ctx.setLineWidth(2);
    ctx.strokeLine(insets.getLeft(), insets.getTop(), width - insets.getRight(), insets.getTop()); // 绘制顶部横线
    ctx.strokeLine(insets.getLeft(), height - insets.getBottom(), width - insets.getRight(), height - insets.getBottom()); // 绘制底部横线
  }

  /**
   * 重设组件大小
   */
  private void resize() {
    double width = prefWidth(-1);
    double height = prefHeight(-1);
    if (width > 0 && height > 0) {
      pane.setMaxSize(width, height);
      pane.setPrefSize(width, height);
      canvas.setWidth(width);
      canvas.setHeight(height);
      // 重新绘图
      drawGrid();
    }
  }
}
