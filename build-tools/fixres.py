"""Copies a library's res folder so that Debian's aapt (API 29 framework) accepts it: fixres.py SRC DST."""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]
macros, fractions = {}, set()
for root, _, files in os.walk(src):
    for name in files:
        if name.endswith('.xml') and os.path.basename(root).startswith('values'):
            text = open(os.path.join(root, name), encoding='utf-8').read()
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
            fractions.update(re.findall(r'<dimen name="([^"]+)">[-0-9.]+%</dimen>', text))


def too_new(folder):
    return any(re.fullmatch(r'v(\d+)', q) and int(q[1:]) >= 30 for q in folder.split('-')[1:])


def fix_styleable(match):
    body = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', match.group(0))
    return re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*>', lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), body)


for folder in sorted(os.listdir(src)):
    if too_new(folder):
        continue
    os.makedirs(os.path.join(dst, folder), exist_ok=True)
    for name in os.listdir(os.path.join(src, folder)):
        path = os.path.join(src, folder, name)
        if not name.endswith('.xml'):
            shutil.copy(path, os.path.join(dst, folder, name))
            continue
        text = open(path, encoding='utf-8').read()
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'@dimen/([A-Za-z0-9_.]+)', lambda m: ('@fraction/' if m.group(1) in fractions else '@dimen/') + m.group(1), text)
        if folder.startswith('values'):
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<declare-styleable.*?</declare-styleable>', fix_styleable, text, flags=re.S)
            text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
        else:
            text = text.replace('@id/', '@+id/')
        open(os.path.join(dst, folder, name), 'w', encoding='utf-8').write(text)
