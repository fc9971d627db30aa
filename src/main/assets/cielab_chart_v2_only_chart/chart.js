/*
 * CIELab charts drawn on two canvases: the a*b* plane (element "abChart") and the L* bar
 * (element "lChart"). Used by cielab_chart_v2_only_chart/index.html and cielab_chart_v2/index.html.
 * The app calls, through javascript: URLs once the page has loaded:
 *   initializeLightnessData(sizes, lightness, colors, labels, title, chroma, hue, symbols)
 *   initializeData([flag,] chroma, hue, colors, labels, lightness, symbols)
 *   initialize3DScatterPlot(labels, l, a, b, colors, symbols)
 * Hue is in degrees; a* = chroma cos(hue), b* = chroma sin(hue). Colours are "#RRGGBB" with an
 * optional alpha suffix. Symbols are "circle" or "diamond". When a chart is drawn the page tells
 * the app through Android.loadingEnded().
 */
var lightnessTitle = "L*";
var lightnessPoints = [];

function toNumber(value) {
    var n = parseFloat(value);
    return isNaN(n) ? 0 : n;
}

function solidColor(color) {
    if (typeof color !== "string" || color.charAt(0) !== "#") {
        return "#9E9E9E";
    }
    return color.substring(0, 7);
}

function drawSymbol(ctx, x, y, size, symbol, color) {
    ctx.fillStyle = solidColor(color);
    ctx.strokeStyle = "#000000";
    ctx.lineWidth = 1;
    ctx.beginPath();
    if (symbol === "diamond") {
        ctx.moveTo(x, y - size);
        ctx.lineTo(x + size, y);
        ctx.lineTo(x, y + size);
        ctx.lineTo(x - size, y);
        ctx.closePath();
    } else {
        ctx.arc(x, y, size, 0, 2 * Math.PI);
    }
    ctx.fill();
    ctx.stroke();
}

/** points: [{a, b, color, label, symbol}] */
function drawAbChart(points) {
    var canvas = document.getElementById("abChart");
    var ctx = canvas.getContext("2d");
    var w = canvas.width, h = canvas.height;
    var cx = w / 2, cy = h / 2;
    var range = 60;
    for (var i = 0; i < points.length; i++) {
        range = Math.max(range, Math.abs(points[i].a) * 1.15, Math.abs(points[i].b) * 1.15);
    }
    var scale = (Math.min(w, h) / 2 - 20) / range;

    ctx.clearRect(0, 0, w, h);
    ctx.fillStyle = "#FFFFFF";
    ctx.fillRect(0, 0, w, h);

    // chroma circles every 20 units
    ctx.strokeStyle = "#E0E0E0";
    for (var r = 20; r <= range; r += 20) {
        ctx.beginPath();
        ctx.arc(cx, cy, r * scale, 0, 2 * Math.PI);
        ctx.stroke();
    }
    // axes
    ctx.strokeStyle = "#616161";
    ctx.beginPath();
    ctx.moveTo(10, cy);
    ctx.lineTo(w - 10, cy);
    ctx.moveTo(cx, 10);
    ctx.lineTo(cx, h - 10);
    ctx.stroke();
    ctx.fillStyle = "#000000";
    ctx.font = "12px sans-serif";
    ctx.fillText("+a*", w - 30, cy - 4);
    ctx.fillText("-a*", 12, cy - 4);
    ctx.fillText("+b*", cx + 4, 22);
    ctx.fillText("-b*", cx + 4, h - 12);

    for (var j = 0; j < points.length; j++) {
        var p = points[j];
        var x = cx + p.a * scale;
        var y = cy - p.b * scale;
        drawSymbol(ctx, x, y, 7, p.symbol, p.color);
        ctx.fillStyle = "#000000";
        ctx.fillText(p.label, x + 10, y - 6);
    }
}

/** points: [{l, color, label, symbol}] */
function drawLightnessChart(points, title) {
    var canvas = document.getElementById("lChart");
    var ctx = canvas.getContext("2d");
    var w = canvas.width, h = canvas.height;
    var top = 24, bottom = h - 10, barX = 10, barW = 24;

    ctx.clearRect(0, 0, w, h);
    ctx.fillStyle = "#FFFFFF";
    ctx.fillRect(0, 0, w, h);
    var gradient = ctx.createLinearGradient(0, top, 0, bottom);
    gradient.addColorStop(0, "#FFFFFF");
    gradient.addColorStop(1, "#000000");
    ctx.fillStyle = gradient;
    ctx.fillRect(barX, top, barW, bottom - top);
    ctx.strokeStyle = "#616161";
    ctx.strokeRect(barX, top, barW, bottom - top);
    ctx.fillStyle = "#000000";
    ctx.font = "12px sans-serif";
    ctx.fillText(title, barX, 14);

    for (var i = 0; i < points.length; i++) {
        var p = points[i];
        var l = Math.max(0, Math.min(100, p.l));
        var y = bottom - (bottom - top) * l / 100;
        drawSymbol(ctx, barX + barW + 12, y, 6, p.symbol, p.color);
        ctx.fillStyle = "#000000";
        ctx.fillText(p.l + "", barX + barW + 22, y + 4);
    }
}

function notifyLoadingEnded() {
    if (window.Android && Android.loadingEnded) {
        Android.loadingEnded();
    }
}

function initializeLightnessData(sizes, lightness, colors, labels, title, chroma, hue, symbols) {
    lightnessTitle = title || "L*";
    lightnessPoints = [];
    for (var i = 0; i < lightness.length; i++) {
        lightnessPoints.push({
            l: toNumber(lightness[i]),
            color: colors[i],
            label: labels[i],
            symbol: symbols ? symbols[i] : "circle"
        });
    }
}

function initializeData() {
    // The chart-only page is called with a leading boolean, the full page without it.
    var args = Array.prototype.slice.call(arguments);
    if (typeof args[0] === "boolean") {
        args.shift();
    }
    var chroma = args[0], hue = args[1], colors = args[2], labels = args[3], lightness = args[4], symbols = args[5];
    var points = [];
    for (var i = 0; i < chroma.length; i++) {
        var c = toNumber(chroma[i]);
        var radians = toNumber(hue[i]) * Math.PI / 180;
        points.push({
            a: c * Math.cos(radians),
            b: c * Math.sin(radians),
            color: colors[i],
            label: labels[i],
            symbol: symbols ? symbols[i] : "circle"
        });
    }
    if (lightnessPoints.length === 0 && lightness) {
        initializeLightnessData(null, lightness, colors, labels, lightnessTitle, chroma, hue, symbols);
    }
    drawAbChart(points);
    drawLightnessChart(lightnessPoints, lightnessTitle);
    notifyLoadingEnded();
}

function initialize3DScatterPlot(labels, l, a, b, colors, symbols) {
    var points = [];
    for (var i = 0; i < labels.length; i++) {
        points.push({
            a: toNumber(a[i]),
            b: toNumber(b[i]),
            color: colors[i],
            label: labels[i] + " (L* " + l[i] + ")",
            symbol: symbols ? symbols[i] : "circle"
        });
    }
    drawAbChart(points);
    notifyLoadingEnded();
}
